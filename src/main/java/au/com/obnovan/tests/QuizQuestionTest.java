/*
 * Declares a runnable entry point whose main method takes no action and returns immediately.
 */
package au.com.obnovan.tests;

public class QuizQuestionTest {

	public static void main(String[] args) {
	}
}
