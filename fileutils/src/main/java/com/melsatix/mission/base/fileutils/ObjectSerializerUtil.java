/*
 * Writes one Serializable object to a file with Java serialization and reads it back, printing
 * progress to standard output. Neither method throws. Saving reports success as a boolean, and
 * reading gives null on any failure, including a missing file.
 */
package com.melsatix.mission.base.fileutils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializerUtil {

    /**
     * Returns false on any exception during opening or writing. The success message is printed
     * only after the stream has closed.
     */
    public static <OBJECT_TYPE extends Serializable> boolean saveToFile (OBJECT_TYPE object, String fileName){

        try (FileOutputStream fos = new FileOutputStream(fileName)) {
            System.out.println(object.getClass());
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
            oos.flush();
            oos.close();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        System.out.println(object.getClass().getSimpleName() + " - Serialized to " + fileName);
        return true;
    }

    public static <OBJECT_TYPE extends Serializable> OBJECT_TYPE readFromFile(String fileName) {

        try (FileInputStream fis = new FileInputStream(fileName)) {

            ObjectInputStream ois = new ObjectInputStream(fis);
            // The cast is unchecked because of erasure. A wrong type therefore surfaces as a
            // ClassCastException where the caller uses the result, not inside this method.
            OBJECT_TYPE ans = (OBJECT_TYPE) ois.readObject();
            ois.close();
            System.out.println(ans.getClass().getSimpleName() + " - Deserialized from " + fileName);
            return ans;

        } catch (Exception e) {
            System.out.println("Exception during deserialization: " + e);
            return null;
        }
    }

}
