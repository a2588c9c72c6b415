package b.a.a.a;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the zip helper that the conversation export calls, handing on to zip4j: an empty
 * password gives a plain zip, any other an AES-encrypted one.
 */
public class a_2 {

    public static void a(String textPath, String zipPath, String password) throws IOException {
        ZipParameters parameters = new ZipParameters();
        ZipFile zip = new ZipFile(zipPath);
        if (!password.isEmpty()) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            zip = new ZipFile(zipPath, password.toCharArray());
        }
        zip.addFile(new File(textPath), parameters);
        zip.close();
    }
}
