package com.dornemex.bos.qing.data.domain.source.file.parser;

import com.opencsv.CSVReader;

import java.io.IOException;
import java.io.Reader;

/**
 * CSV reader of text sources that exposes whether more lines may follow and can count records
 * without building their fields.
 */
public class CSVReaderExt extends CSVReader {

    /**
     * Callers can add the returns until one is 0 to get the record count.
     */
    public CSVReaderExt(Reader reader, char separator, char quotechar) {
        super(reader, separator, quotechar);
    }

    /**
     * Turns false only after a read found the end, so a read made while this is true may still
     * return null.
     */
    public boolean isHasNext() {
        return hasNext;
    }

    /**
     * Skips the next record and returns 1, or 0 at the end. Only a line holding the quote char is
     * handed to the parser, so that a quoted value running over several lines counts once.
     */
    public int count() throws IOException {
        String line = getNextLine();
        if (line == null) {
            return 0;
        }
        if (line.indexOf(parser.getQuotechar()) >= 0) {
            parser.parseLineMulti(line);
            // Keeps reading while a quoted value is open; input ending inside the quotes still
            // counts as one record.
            while (parser.isPending() && (line = getNextLine()) != null) {
                parser.parseLineMulti(line);
            }
        }
        return 1;
    }
}
