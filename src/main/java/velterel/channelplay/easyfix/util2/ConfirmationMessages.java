/*
 * Holds confirmation prompt texts as public static fields, which any class can read or reassign.
 */
package velterel.channelplay.easyfix.util2;

public class ConfirmationMessages {

    public static String jobStartConfirmation = "Are you sure you want to successfully start the job?";
    public static String inspectionConfirmation = "Are you sure you want to successfully  inspection?";

}
