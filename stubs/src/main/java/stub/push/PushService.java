// Stand-in for the push service: it hands out a device token (a random id kept for the process)
// and the device id; no push message is ever delivered.
package stub.push;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

import app.core.data.forum.ForumList;

public class PushService {

    private static final String TOKEN = UUID.randomUUID().toString();
    private static final String FALLBACK_DEVICE_ID = UUID.randomUUID().toString();

    private final Context context;

    public PushService(Context context) {
        this.context = context;
    }

    /**
     * The forum argument is ignored: every forum gets the same random token, new on each process
     * start and known to no push service.
     */
    public String getDeviceToken(ForumList forum) {
        return TOKEN;
    }

    /**
     * The forum argument is ignored here too, so every forum sees the same id.
     */
    public String getDeviceId(ForumList forum) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : FALLBACK_DEVICE_ID;
    }
}
