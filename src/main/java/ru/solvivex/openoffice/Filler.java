package ru.solvivex.openoffice;

import com.sun.star.beans.PropertyValue;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.container.XIndexAccess;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.sheet.XSpreadsheets;
import com.sun.star.table.XCell;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XCloseable;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

public class Filler {

    public static void main(String[] args) {
        // Check command line parameters.
        if (args.length < 2) {
            System.out.println("usage: java -jar Filler.jar <xls-file> <fnc-file>");
            System.out.println("\ne.g.:");
            System.out.println("java -jar Filler.jar \"c:\\nt\\home\\Test.xls\" \"c:\\nt\\home\\Test.fnc\"");
            System.exit(1);
        }

        XComponent xComponent = null;
        try {
            // Target spreadsheet file:
            File file = new File(args[0]);
            // transfor to URI:
            String templateFile = file.getCanonicalFile().toPath().toUri().toASCIIString();

            // Getting extract file name:
            file = new File(args[1]);
            String extractFile = file.getCanonicalPath().replace('\\', '/');
            FileInputStream in = new FileInputStream(extractFile);
            Properties data = new Properties();
            // Properties keeps only the last value of a repeated key, and keys come back in no
            // fixed order.
            data.load(in);
            in.close();

            // Get the remote office component context:
            XComponentContext xContext = Bootstrap.bootstrap();
            System.out.println("Connected to a running office ...");

            // Get the office service manager:
            XMultiComponentFactory xMCF = xContext.getServiceManager();

            // Get the office desktop:
            Object oDesktop = xMCF.createInstanceWithContext("com.sun.star.frame.Desktop", xContext);

            // From the desktop get the component loader:
            XComponentLoader xComponentLoader = UnoRuntime.queryInterface(XComponentLoader.class, oDesktop);

            // Add the hidden parameter:
            PropertyValue[] propertyValue = new PropertyValue[1];
            propertyValue[0] = new PropertyValue();
            // Hidden loads the document without opening a visible window.
            propertyValue[0].Name = "Hidden";
            propertyValue[0].Value = true;

            // Load the spreadhseet as a component:
            xComponent = xComponentLoader.loadComponentFromURL(templateFile, "_blank", 0, propertyValue);
            System.out.println("Loaded spreadsheet file ...");

            // Get spreadsheet document:
            XSpreadsheetDocument xSpreadsheetDocument = UnoRuntime.queryInterface(XSpreadsheetDocument.class, xComponent);
            // Get all spreadsheets:
            XSpreadsheets xSpreadsheets = xSpreadsheetDocument.getSheets();
            // Get "Indexed" access to the spreadsheets:
            XIndexAccess xIndexedSheets = UnoRuntime.queryInterface(XIndexAccess.class, xSpreadsheets);
            System.out.println("Closed extract file ...");

            // scan through all key/value pair (data.keys())
            // extract sheet, column and row 
            // (key.substring(beginPos, endPos))
            // get value (data.getProperty(key))
            // apply value to the spreadsheet:
            Enumeration<Object> keys = data.keys();
            while (keys.hasMoreElements()) {
                // Each key has the form sheet.column.row, all zero-based integers, so "0.2.5=3.5"
                // writes 3.5 into C6 of the first sheet.
                String key = (String) keys.nextElement();

                int begPos = 0;
                // A key without a dot makes indexOf return -1 and substring throw, which ends the
                // run before anything is stored.
                int endPos = key.indexOf('.', begPos);
                int indexSheet = Integer.parseInt(key.substring(begPos, endPos));

                begPos = endPos + 1;
                endPos = key.indexOf('.', begPos);
                int column = Integer.parseInt(key.substring(begPos, endPos));

                begPos = endPos + 1;
                // The row is everything after the second dot.
                int row = Integer.parseInt(key.substring(begPos));

                System.out.println("Sheet: " + indexSheet + " Column: " + column + " Row: " + row);

                // Get the sheet:
                Object sheet = xIndexedSheets.getByIndex(indexSheet);
                // Get spreadsheet:
                XSpreadsheet xSpreadsheet = UnoRuntime.queryInterface(XSpreadsheet.class, sheet);
                // Get cell:
                XCell xCell = xSpreadsheet.getCellByPosition(column, row);
                // Add data:
                xCell.setValue(Double.parseDouble(data.getProperty(key)));
            }
            // cast the component to XStorable:
            XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, xComponent);
            // store spreadsheet file:
            xStorable.store();
            // cast the component to closeable:
            XCloseable xCloseable = UnoRuntime.queryInterface(XCloseable.class, xComponent);
            // close:
            if (xCloseable != null) {
                // Passing false keeps ownership here, so a vetoed close throws and exits with
                // status 1.
                xCloseable.close(false);
            } else {
                // Fallback for components that do not offer XCloseable.
                xComponent.dispose();
            }


            System.out.println("Saved spreadsheet file ...");
            // An explicit exit ends the JVM regardless of threads the office connection may keep
            // running.
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            // Any failure before store() leaves the spreadsheet file unchanged.
            if (xComponent != null) {
                // Leave no hidden document open in the office.
                xComponent.dispose();
            }
            System.exit(1);
        }
    }
}
