/*
 * Writes a chat to a plain text file in the public Downloads folder, packs that file into a zip
 * beside it, then deletes the text file. The text opens with a header naming the local
 * participant, the stored authentication setting as ON or OFF, and the current date, followed by
 * each message in turn. The method returns the zip's absolute path, or null after any IOException.
 */
package com.lorrobex.utilities;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrobex.contacts.ChatParticipant;
import com.lorrobex.messaging.model.Message;
import com.freemindtronic.evicardnfc.R;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ChatExporter
{
  /**
   * password must not be null: an empty string gives an unencrypted zip, while a null one throws
   * from isEmpty, which nothing here catches.
   */
  public static String exportChat(Context context, String password, String fileName, ArrayList<Message> messages, ChatParticipant participant)
  {
    FileOutputStream fileStream = null;
    BufferedOutputStream bufferedStream = null;
    String exportPath;
    File textFile = null;
    try
    {
      boolean authenticationOn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("generalPref_setAuthenticationOn", false);
      File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      downloadDir.mkdirs();
      String textName = "/" + fileName + ".txt";
      String zipName = "/" + fileName + ".zip";
      textFile = new File(downloadDir, textName);
      // createNewFile returns false when the name is already taken, so a leftover export aborts
      // this one with null instead of overwriting it; fileStream is still null then, so the catch
      // leaves that older file alone.
      if (!textFile.createNewFile()) {
        throw new IOException("Unable to create file");
      }
      fileStream = new FileOutputStream(textFile);
      bufferedStream = new BufferedOutputStream(fileStream);
      // Text is turned into bytes with the platform default charset, here and for every message
      // below.
      bufferedStream.write((context.getResources().getString(R.string.you) + " (" + participant.getName() + ") @ " + participant.getKeyId() + " (" + participant.getData() + ")\r\n\r\n" + "Brut Force : " + (authenticationOn ? "ON" : "OFF") + " - " + DateUtils.getCurrentDate() + "\r\n\r\n").getBytes());
      bufferedStream.flush();
      for (Message message : messages)
      {
        // Sent messages are labelled with the localized "you" string and received ones with the
        // participant's key ID, followed by a space and the message's own export format.
        String sender = message.getDirection() == Message.Direction.SENT ? context.getResources().getString(R.string.you) : participant.getKeyId();
        bufferedStream.write((sender + " ").getBytes());
        bufferedStream.write(message.formatForExport().getBytes());
        bufferedStream.flush();
      }
      // Both streams are closed before packing, so all the text is on disk when the zip reads it.
      bufferedStream.close();
      fileStream.close();
      // Packs the plain text export into a zip, AES-encrypted when a password is given
      ZipParameters parameters = new ZipParameters();
      if (!password.isEmpty()) {
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
      }
      try (ZipFile zip = new ZipFile(downloadDir.getAbsolutePath() + zipName, password.toCharArray())) {
        zip.addFile(textFile, parameters);
      }
      // A failed delete returns null even though the zip was already written; the catch then tries
      // the delete once more.
      if (!textFile.delete()) {
        throw new IOException("Unable to delete file");
      }
      exportPath = downloadDir.getAbsolutePath() + zipName;
    }
    catch (IOException e)
    {
      Log.e("ExportSystem", "Exception", e);
      exportPath = null;
      // Once this export has made the plain text file, a failure removes it.
      if (fileStream != null) {
        textFile.delete();
      }
    }
    finally
    {
      // If closing the buffered stream fails, the file stream is left unclosed
      try
      {
        if (bufferedStream != null) {
          bufferedStream.close();
        }
        if (fileStream != null) {
          fileStream.close();
        }
      }
      catch (IOException e)
      {
        Log.e("ExportSystem", "Exception", e);
      }
    }
    return exportPath;
  }
}
