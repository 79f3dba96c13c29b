/*
 * Stores and reads int and long values by name in the private "my_preferences" SharedPreferences
 * file, and returns fixed or random counts. A value written with a set method is read back with
 * the get method of the same type under the same name, and a missing name reads as 0.
 */
package apps.apsum.com.phoneoptimizer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class Utils {

    /**
     * commit() writes synchronously, so the value is saved when this returns.
     */
    public static void setSharedInt(Activity activity, String name, int value) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("my_preferences",Context.MODE_PRIVATE);

        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putInt(name, value);
        prefsEditor.commit();
    }

    public static void setSharedLong(Activity activity, String name, long value) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("my_preferences",Context.MODE_PRIVATE);

        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putLong(name, value);
        prefsEditor.commit();
    }
    public static long getSharedLong(Context activity, String name) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("my_preferences",Context.MODE_PRIVATE);
        // A missing key returns 0, so it cannot be told apart from a stored 0.
        if (sharedPreferences.contains(name))
            return sharedPreferences.getLong(name, 0);
        else
            return 0;
    }

    public static int getSharedInt(Context activity, String name) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("my_preferences",Context.MODE_PRIVATE);
        if (sharedPreferences.contains(name))
            return sharedPreferences.getInt(name, 0);
        else
            return 0;
    }

    public static int collectVirusFiles() {
        // nextInt(14) gives 0 to 13, so the result ranges from 2 to 15.
        return new Random().nextInt(14) + 2;
    }

    public static int collectVirusFilesLess() {
        return 0;
    }

    public static int collectGarbageValue() {
        // nextInt(651) gives 0 to 650, so the result ranges from 100 to 750.
        return new Random().nextInt(651) + 100;
    }

    public static int collectGarbageValueInKb() {
        // Ranges from 50 to 249.
        return new Random().nextInt(200) + 50;
    }

    public static long getBlockingTime() {
        return 420000;
    }
}
