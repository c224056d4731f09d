package by.syvavex.securesms.misc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A main-thread Handler that, while paused, keeps the messages it receives and sends them again,
 * in order, on resume. Subclasses handle them in processMessage, only while not paused.
 */
public abstract class PauseHandler extends Handler {

    private final List<Message> mQueue = new ArrayList<>();
    private boolean mPaused;

    public PauseHandler() {
        super(Looper.getMainLooper());
    }

    public final void pause() {
        mPaused = true;
    }

    public final void resume() {
        mPaused = false;
        while (!mQueue.isEmpty()) {
            sendMessage(mQueue.remove(0));
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        if (mPaused) {
            // The message is recycled after this call, so a copy is kept.
            mQueue.add(Message.obtain(msg));
        } else {
            processMessage(msg);
        }
    }

    protected abstract void processMessage(Message msg);
}
