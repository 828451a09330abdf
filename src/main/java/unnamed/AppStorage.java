/*
 * Stores and reads back small pieces of app data through static helpers that share no state.
 * saveIntArray writes an int array as a count byte followed by the ints into the first record of a
 * named RMS record store, and loadIntArray reads that same layout back, so the two must change
 * together. readAppProperty passes a MIDlet property through CharDecoder and reads the result as
 * UTF-8, and splitString cuts a string on a separator. Failures are caught and reported as false
 * or null rather than thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class AppStorage {
   // stores the array as a count byte followed by the ints in record 1
   public static final boolean saveIntArray(int[] values, String storeName) {
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(128);
      DataOutputStream dataOut = new DataOutputStream(bytesOut);

      try {
         // The count is a single byte and loadIntArray reads it back signed, so the array
         // round-trips only for lengths 0 to 127.
         dataOut.writeByte(values.length);

         for(int n = 0; n < values.length; ++n) {
            dataOut.writeInt(values[n]);
         }

         byte[] bytes = bytesOut.toByteArray();
         RecordStore storage;
         // In a new store the first addRecord gets record ID 1, so later saves can overwrite
         // record 1 in place with setRecord.
         if((storage = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
            storage.addRecord(bytes, 0, bytes.length);
         } else {
            storage.setRecord(1, bytes, 0, bytes.length);
         }

         storage.closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public static final int[] loadIntArray(String storeName) {
      try {
         RecordStore storage;
         // The store is opened with create set to false, so a name that was never saved throws
         // here, and the method returns null.
         byte[] bytes = (storage = RecordStore.openRecordStore(storeName, false)).getRecord(1);
         storage.closeRecordStore();
         ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
         DataInputStream dataIn;
         byte count;
         int[] values = new int[count = (dataIn = new DataInputStream(bytesIn)).readByte()];

         for(int n = 0; n < count; ++n) {
            values[n] = dataIn.readInt();
         }

         return values;
      } catch (Exception e) {
         return null;
      }
   }

   public static final String readAppProperty(MIDlet midlet, String key) {
      String property = midlet.getAppProperty(key);

      try {
         // An absent property makes getAppProperty return null, and toCharArray then throws inside
         // the try, so the result is null as for a decoding failure.
         return new String(CharDecoder.decode(property.toCharArray()), "UTF-8");
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Works in two passes: it collects each separator index, adds text.length() as a final end, and
    * cuts the text between consecutive ends. Example: "a,,b" on "," gives ends 1, 2 and 4, so the
    * parts are "a", "" and "b"; an empty text gives one empty string.
    */
   public static final String[] splitString(String text, String separator) {
      Vector positions = new Vector(64);
      int separatorLength = separator.length();

      // the search resumes right after each separator (the loop adds the last character)
      for(int start = 0; start < text.length(); ++start) {
         int index;
         if((index = text.indexOf(separator, start)) < 0) {
            break;
         }

         positions.addElement(new Integer(index));
         start = index + separatorLength - 1;
      }

      positions.addElement(new Integer(text.length()));
      String[] parts = new String[positions.size()];
      int start = 0;

      for(int n = 0; n < parts.length; ++n) {
         int end = ((Integer)positions.elementAt(n)).intValue();
         parts[n] = text.substring(start, end);
         start = end + separatorLength;
      }

      return parts;
   }
}
