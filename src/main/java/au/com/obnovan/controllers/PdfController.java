package au.com.obnovan.controllers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import au.com.obnovan.models.Drive;
import au.com.prirerex.utils.DateUtils;
import au.com.prirerex.utils.ImageUtils;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the driving tasks and driving logs PDFs in a pdfs folder on external storage. Each file
 * name holds the current time in milliseconds, so every call writes a new file.
 */
public class PdfController {
    private static final String TAG = "PdfController";

    /**
     * Drive rows per logbook page. At the fixed row height of 24.25, 31 rows span 751.75 points. A
     * table drawn from y 822 so ends near 70, just above the minutes total at y 60.
     */
    private static final Integer DRIVE_TABLE_MAX = 31;

    /**
     * Renders and saves the tasks pdf to the /pdfs folder
     * returns the filepath to the saved pdf
     * @param context
     * @return filePath
     * @throws IOException
     * @throws DocumentException
     */
    public static File createTasksPdf(Context context) throws IOException, DocumentException {
        File dir = new File(Environment.getExternalStorageDirectory() + "/pdfs/");
        if (! dir.exists()){
            dir.mkdirs();
        }

        File mypath = new File(dir, String.format("DrivingTasks_%d.pdf", System.currentTimeMillis()));

        AssetManager am = context.getAssets();

        try {

            // Read template from assets
            InputStream is = am.open("driving-tasks-template.pdf");
            // Only page 1 of the template is used, and its size sets the output page size.
            PdfReader reader = new PdfReader(is);
            Rectangle pageSize = reader.getPageSize(1);
            FileOutputStream fos = new FileOutputStream(mypath);
            Document document = new Document(pageSize);
            PdfWriter writer = PdfWriter.getInstance(document, fos);
            document.open();
            PdfContentByte cb = writer.getDirectContent();

            // get a template from the reader; note that we start counting pages from 1 !
            PdfImportedPage page = writer.getImportedPage(reader, 1);
            document.newPage();
            // add the imported page to the absolute position (0,0)
            cb.addTemplate(page, 0, 0);

            // Load the practised dates for each tasks table, ordered by key
            TreeMap<Long, List<Date>> datesPractisedTable1 = DriveController.getDatesPractised(context,
                    SettingsController.getLicenceLevel(context), 1);

            TreeMap<Long, List<Date>> datesPractisedTable2 = DriveController.getDatesPractised(context,
                    SettingsController.getLicenceLevel(context), 2);

            PdfPTable table;
            // getDrivingTasksTable always writes 8 cells per entry, so this must stay 8 or entries
            // will wrap across rows.
            int numCols = 8;

            // Relative column widths; the table total width is 590
            float[] columnWidths = {1,1,1,1,1,1,1,1};

            table = getDrivingTasksTable(datesPractisedTable1, numCols, columnWidths);
            // Eight equal weights over 590 points give each column 73.75 points.
            table.setTotalWidth(590);
            // next let's write the table on the direct content, specifying the
            // location of the top left corner
            table.writeSelectedRows(0, -1, 0, -1, 195, 502, cb);

            table = getDrivingTasksTable(datesPractisedTable2, numCols, columnWidths);
            table.setTotalWidth(590);
            table.writeSelectedRows(0, -1, 0, -1, 195, 265, cb);
            document.newPage();

            // close the document, then the template it was read from
            document.close();
            reader.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The failure is rethrown after logging so the caller sees it. Java's precise rethrow
            // lets this Exception match the narrower throws clause.
            throw e;
        }

        File filePath = new File(mypath.getPath());
        Log.d(TAG, "file : " + filePath);
        // The length is read after close, so it reflects the finished file.
        Log.d(TAG, "file length: " + filePath.length());
        return filePath;
    }

    /**
     * Create a pdf of all completed drivinglogs
     * @param context
     * @return the saved pdf file
     * @throws IOException
     * @throws DocumentException
     */
    public static File createDrivingLogsPdf(Context context) throws IOException, DocumentException {
        // Use storage to create a pdfs folder that will contain all tasks/drivinglogs pdfs
        File dir = new File(Environment.getExternalStorageDirectory() + "/pdfs/");
        if (! dir.exists()){
            dir.mkdirs();
        }

        // Filename is based on the current time
        File pdfPath = new File(dir, String.format("DrivingLogs_%d.pdf", System.currentTimeMillis()));

        // Get the assets folder so we can load the logbook background image
        AssetManager assetManager = context.getAssets();

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(pdfPath);
            Bitmap bmp = ImageUtils.getBitmap(assetManager, "logbook-bg.png");
            // convert the background bitmap to a png bytearray
            // and use as document bg
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect here.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Image driveLogsTableBackground = Image.getInstance(stream.toByteArray());
            stream.close();

            // Page size is the background image size plus a small margin
            Rectangle pageSize = new Rectangle(driveLogsTableBackground.getWidth() + 10, driveLogsTableBackground.getHeight() + 10);
            Document document = new Document(pageSize);

            PdfWriter pdfWriter = PdfWriter.getInstance(document, fileOutputStream);
            document.open();
            PdfContentByte pdfContentByte = pdfWriter.getDirectContent();

            // Get all drives from local db
            List<Drive> drives = DriveController.getAllDrives(context, SettingsController.getLicenceLevel(context));

            // Each drive writes exactly 16 cells in getLoggedDrivesTable, one full row. This count
            // and the length of columnWidths must match it.
            int numCols = 16;

            // Relative column widths; the table total width is 1403
            float[] columnWidths = {1.6f,1.6f,1.6f,1.6f,1.5f,1.5f,1.6f,1.6f,2.2f,2.7f,2.5f,2.5f,1.7f,1.7f,1.7f,1.7f};

            // One table per page, each with up to DRIVE_TABLE_MAX drives
            for (Integer i = 0; i < Math.max(1, Math.ceil(drives.size() / (double) DRIVE_TABLE_MAX)); i++) {
                // The loop runs once per 31 drives, rounded up. For example, 40 drives give two
                // pages of 31 and 9, and 31 drives one full page. No drives still give one page
                // with an empty table.
                Integer tableStartIndex = (i * DRIVE_TABLE_MAX);

                Integer tableEndIndex;

                // The last page's end index is clamped to the list size so subList stays in range.
                if ((tableStartIndex + DRIVE_TABLE_MAX) > drives.size()) {
                    tableEndIndex = drives.size();
                } else {
                    tableEndIndex = tableStartIndex + DRIVE_TABLE_MAX;
                }

                List<Drive> drivesForThisPage = drives.subList(tableStartIndex, tableEndIndex);
                PdfPTable table = getLoggedDrivesTable(context,drivesForThisPage, numCols, columnWidths);
                // The weights sum to 29.3, so one unit is about 47.9 points and a 1.6 column is
                // about 76.6 points wide.
                table.setTotalWidth(1403);

                table.writeSelectedRows(0, -1, 0, -1, 85, 822, pdfContentByte);

                // Write total minutes
                pdfContentByte.beginText();
                // createFont() with no arguments gives standard Helvetica, so no font file is
                // loaded.
                BaseFont font = BaseFont.createFont();
                pdfContentByte.setFontAndSize(font, 10);
                pdfContentByte.setTextMatrix(300, 60);
                // The total covers only this page's drives, not the whole logbook.
                pdfContentByte.showText(DateUtils.hoursAndMinutesFromMinutes(
                        DriveController.getTotalDriveMinutes(drivesForThisPage)));
                pdfContentByte.endText();

                // Add background image to page after table
                document.add(driveLogsTableBackground);
                document.newPage();
            }

            document.close();
            pdfWriter.close();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        File filePath = new File(pdfPath.getPath());
        Log.d(TAG, "file : " + filePath);
        Log.d(TAG, "file length: " + filePath.length());
        return filePath;
    }


    /**
     * Loads the image at the given path and returns it as a compressed png sized for the logbook table
     * @param imageLocation - path of the image file
     * @param tableCellHeight - Fixed height of the table cell, used to work out the scale;
     *                          the scale is capped at 1 for best quality
     * @return png bytes of the scaled image
     * @throws FileNotFoundException
     */
    private static byte[] getCompressedImage(String imageLocation, Float tableCellHeight) throws FileNotFoundException {
        FileInputStream fileInputStream = new FileInputStream(imageLocation);

        Bitmap bitmap = ImageUtils.getBitmap(fileInputStream);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The scale is four times the ratio of cell height to image height, capped at 1 so images
        // are never enlarged. With a cell of 24.25 and an image 400 pixels tall, 24.25/400 × 4 ≈
        // 0.24, giving about 97 pixels. A 60 pixel image gives 1.6, which is capped to 1.
        Float scale = (tableCellHeight / bitmap.getHeight());
        // Keep four times the cell height of detail
        scale = scale * 4.0f;
        // Set max quality / scaling to 1
        scale = (scale.floatValue() > 1.0f) ? 1.0f : scale;

        // Filtered scaling prevents a blocky signature
        bitmap = Bitmap.createScaledBitmap(bitmap,(int)(bitmap.getWidth()*scale),
                (int)(bitmap.getHeight()*scale),true);

        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] imageByteArray = byteArrayOutputStream.toByteArray();

        try {
            fileInputStream.close();
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The PNG bytes are already copied out, so the scaled bitmap's pixels can be released
        // here.
        bitmap.recycle();

        return imageByteArray;
    }

    /**
     * Generates a pdf table of drives required for the logbook
     * @param drives
     * @return the filled table
     * @throws DocumentException
     * @throws IOException
     */
    public static PdfPTable getLoggedDrivesTable(Context context, List<Drive> drives, int numCols, float[] columnWidths) throws DocumentException, IOException {

        // Cells fill left to right and wrap every numCols cells. Each drive below adds exactly 16
        // cells, with empty ones for missing values, so it stays on its own row. Adding or
        // dropping a cell shifts every later row.
        PdfPTable table = new PdfPTable(numCols);

        // Set the column widths, specific to the size of the pdf bg image for the logbook
        table.setWidths(columnWidths);
        table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        // Set to fixed height instead of minimum row height, ensures more reliable size
        table.getDefaultCell().setFixedHeight(24.25f);

        for (Drive drive: drives) {
            table.addCell(DateUtils.format(drive.getStartDate()));
            table.addCell(DateUtils.format(drive.getStartDate(),"hh:mm a"));

            if(drive.getEndDate() != null) {
                table.addCell(DateUtils.format(drive.getEndDate(),"hh:mm a"));
                // Duration in whole minutes, shown only when the drive has an end date.
                table.addCell(""+DateUtils.minutesBetweenDates(drive.getStartDate(), drive.getEndDate()));
            } else {
                table.addCell("");
                table.addCell("");
            }


            table.addCell(drive.getFromLocation());
            table.addCell(drive.getToLocation());

            if (drive.getDistance() != null) {
                // intValue drops any fraction before the division by 1000, so 15250 shows as
                // "15.25".
                float distKms = drive.getDistance().intValue() / 1000.0f;
                table.addCell(String.format("%.2f", distKms));
            } else {
                table.addCell("");
            }

            table.addCell(drive.getRegNo());

            // Add signature image
            if (drive.getSignature()!=null && drive.getSignature().getImage() != null) {
                // The row's fixed height is passed so the image is scaled against the 24.25 point
                // row.
                byte[] byteArray = getCompressedImage(drive.getSignature().getImage(),
                        table.getDefaultCell().getFixedHeight());
                Image image = Image.getInstance(byteArray);

                table.addCell(image);
            } else {
                table.addCell("");
            }

            if (drive.getSupervisor() != null) {
                table.addCell(drive.getSupervisor().getName());
                table.addCell(drive.getSupervisor().getLicenceNumber());
            } else {
                table.addCell("");
                table.addCell("");
            }

            // Add supervisor signature image
            if (drive.getSupervisor() != null && drive.getSupervisorSignature() != null && drive.getSupervisorSignature().getImage() != null) {
                byte[] byteArray = getCompressedImage(drive.getSupervisorSignature().getImage(),
                        table.getDefaultCell().getFixedHeight());
                Image image = Image.getInstance(byteArray);

                table.addCell(image);
            } else {
                table.addCell("");
            }

            // Add visibility condition code
                table.addCell(DriveController.getVisibilityCodes(drive));

                // Add road condition code
                table.addCell(DriveController.getRoadConditionsCodes(drive));

                // Add traffic condition code
                table.addCell(DriveController.getTrafficConditionsCodes(drive));


                // Add type of road code
                table.addCell(DriveController.getTypeofRoadCodes(drive));


        }
        return table;
    }

    /**
     * Generates a pdf table of tasks practised, one row of up to 8 dates per entry
     * @param datesPractised
     * @return the filled table
     * @throws DocumentException
     * @throws IOException
     */
    public static PdfPTable getDrivingTasksTable(TreeMap<Long, List<Date>> datesPractised,
                                                  int numCols, float[] columnWidths) throws DocumentException, IOException {

        // Each map entry becomes one row of exactly 8 cells: its first 8 dates, padded with
        // blanks. The 8 is fixed here, so numCols must be 8. Rows follow the TreeMap's ascending
        // key order, and an empty map gives a table with no rows.
        PdfPTable table = new PdfPTable(numCols);

        // Set the column widths, specific to the size of the pdf bg image
        table.setWidths(columnWidths);
        table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

        // Set to fixed height instead of minimum row height, ensures more reliable size
        table.getDefaultCell().setFixedHeight(23f);

        for (Iterator<Map.Entry<Long, List<Date>>> it = datesPractised
             .entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, List<Date>> pair = it.next();

            List<Date> dates = pair.getValue();

            int count = 0;
            for (Date date : dates) {
                // Dates past the eighth are skipped, not wrapped onto another row.
                if(count < 8 ) {
                    table.addCell(DateUtils.format(date));
                    count++;
                }
            }

            // Fill in remaining cells with empty space so each row is complete
            while (count < 8) {
                table.addCell("");
                count++;
            }
        }

        return table;
    }

}
