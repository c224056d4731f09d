package by.syvavex.securesms.utils.importer;

import by.syvavex.securesms.utils.CryptException;

import java.io.IOException;

/**
 * Writes the app's data to an encrypted backup file and reads one back.
 */
public interface FileInputOutput {

    void importFile(String fileName) throws IOException, CryptException;

    void exportFile() throws IOException, CryptException;

}
