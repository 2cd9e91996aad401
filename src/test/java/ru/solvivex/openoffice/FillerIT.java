/*
 * Launches Filler.jar in a separate JVM with an .xls workbook built by Apache POI and a key=value
 * data file, then checks its exit code, its merged console output and, through POI again, the
 * cells left on disk.
 */
package ru.solvivex.openoffice;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs the built target/Filler.jar as a user does, against the installed LibreOffice. */
class FillerIT {

    /**
     * JUnit creates a fresh directory here before each test, so the files of one test never meet
     * another's.
     */
    @TempDir
    Path dir;

    private int run(Path output, String... args) throws Exception {
        String[] command = new String[args.length + 3];
        command[0] = "java";
        command[1] = "-jar";
        command[2] = new File("target/Filler.jar").getAbsolutePath();
        System.arraycopy(args, 0, command, 3, args.length);
        // Output goes to a file: the office that Filler starts outlives it and keeps no pipe of ours open.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
        // If the process is still alive after three minutes the assertion fails here, before
        // exitValue, which would otherwise throw on a running process.
        assertTrue(process.waitFor(3, TimeUnit.MINUTES), "Filler did not end");
        return process.exitValue();
    }

    private Path book(String name) throws Exception {
        Path xls = dir.resolve(name);
        try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls.toFile())) {
            // The first sheet starts with A1 = 1, so a later 7 there shows an overwrite; the
            // second sheet has no rows, so filling it needs new rows and cells.
            workbook.createSheet("First").createRow(0).createCell(0).setCellValue(1);
            workbook.createSheet("Second");
            workbook.write(out);
        }
        return xls;
    }

    @Test
    void printsUsageWithoutArguments() throws Exception {
        Path output = dir.resolve("output.txt");
        assertEquals(1, run(output));
        List<String> lines = Files.readAllLines(output);
        assertEquals("usage: java -jar Filler.jar <xls-file> <fnc-file>", lines.get(0));
        assertTrue(lines.contains("e.g.:"), lines.toString());
    }

    @Test
    void fillsCellsOnEverySheet() throws Exception {
        // A space, '#' and '%' in the path must reach the office encoded in its URL.
        Path xls = book("book #1 100%.xls");
        // Each key reads as sheet.column.row from zero, as the asserts show: 0.2.5 lands on sheet
        // 0, row 5, column 2, that is C6, and 1.1.3 on the second sheet's B4.
        Path fnc = Files.writeString(dir.resolve("data.fnc"), "0.2.5=3.5\n0.0.0=7\n1.1.3=-2.25\n");
        Path output = dir.resolve("output.txt");
        assertEquals(0, run(output, xls.toString(), fnc.toString()), Files.readString(output));
        assertTrue(Files.readString(output).contains("Saved spreadsheet file ..."));
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(xls.toFile()))) {
            assertEquals(3.5, workbook.getSheetAt(0).getRow(5).getCell(2).getNumericCellValue());
            assertEquals(7, workbook.getSheetAt(0).getRow(0).getCell(0).getNumericCellValue());
            assertEquals(-2.25, workbook.getSheetAt(1).getRow(3).getCell(1).getNumericCellValue());
        }
    }

    @Test
    void badInputStoresNothing() throws Exception {
        Path xls = book("book.xls");
        byte[] before = Files.readAllBytes(xls);
        // A key without a dot fails before the office is reached, a value that is no number after
        // the spreadsheet is loaded.
        for (String line : new String[] {"0=1", "0.1.1=one"}) {
            // Each pass overwrites the same data and output files, so the checks below see only
            // this run.
            Path fnc = Files.writeString(dir.resolve("bad.fnc"), line + "\n");
            Path output = dir.resolve("output.txt");
            assertEquals(1, run(output, xls.toString(), fnc.toString()), line);
            assertTrue(Files.readString(output).contains("Exception"), Files.readString(output));
            // Byte-for-byte equality shows the workbook was not saved, even partly, after either
            // failure.
            assertArrayEquals(before, Files.readAllBytes(xls), line);
        }
    }
}
