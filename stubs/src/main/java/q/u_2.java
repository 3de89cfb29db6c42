// Stands in for androidx.core.app.NotificationCompat.BigTextStyle (R8 short names).
package q;

public class u_2 {
    // bigText
    public CharSequence b;
}
