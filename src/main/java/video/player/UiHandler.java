/*
 * Runs the engine calls on the handler's looper and answers through msg.replyTo, so the engine is
 * touched only on that thread. Code 0 must come first; before it and after code 11, every other
 * code is dropped.
 */
package video.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import sdk.core.app.AppContext;

/**
 * The main-looper side of HandlerVideoPlayer: owns the engine and answers the player's codes,
 * replying to msg.replyTo. 0 builds (reply 0), 1 adds listeners, 3 prepares, 4 ticks (reply 3,
 * buffered percentage), 6 play, 7 volume, 8 duration (reply 1), 9 progress (reply 2), 10 reset,
 * 11 release.
 */
public class UiHandler extends Handler {
    private c.d.a.a.c0 engine;

    public UiHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        Bundle reply = new Bundle();
        if (msg.what == 0) {
            engine = new PlayerFactory().createPlayer(AppContext.context,
                    data.getIntArray("buffer_array")).player;
            reply.putSerializable("video_player", new PlayerWrapper(engine));
            // The request's resource goes back in the reply, beside the new engine.
            reply.putSerializable("video_resource", data.getSerializable("video_resource"));
            reply(msg, 0, reply);
            return;
        }
        // With no engine yet, or one already released, nothing happens and no reply is sent, so a
        // waiting caller gets nothing.
        if (engine == null) return;
        switch (msg.what) {
            case 1:
                engine.o();
                // The bundle must carry an EventListener and a TaskListener under these keys; any
                // other type fails the cast.
                engine.c_4.g.add((EventListener) data.getSerializable("event_listener"));
                engine.f.add((TaskListener) data.getSerializable("video_listener"));
                break;
            case 3:
                engine.a(((MediaSourceWrapper) data.getSerializable("media_source")).source);
                break;
            case 4:
                reply.putInt("video_buffered_percentage_value", engine.bufferedPercentage());
                reply(msg, 3, reply);
                break;
            case 6:
                engine.a(data.getBoolean("play_when_ready_value"));
                break;
            case 7:
                engine.a(data.getFloat("volume_value"));
                break;
            case 8:
                reply.putLong("video_duration", engine.e());
                reply(msg, 1, reply);
                break;
            case 9:
                reply.putLong("video_current_progress", engine.h());
                reply(msg, 2, reply);
                break;
            case 10:
                // The engine is kept, so codes that come after a reset still reach it.
                engine.o();
                engine.m();
                engine.a(null, false);
                engine.a(0, 0);
                break;
            case 11:
                engine.l();
                // Dropped after release, so later codes return early until a new code 0 arrives.
                engine = null;
                break;
        }
    }

    private void reply(Message request, int what, Bundle data) {
        // A request without replyTo gets no answer, even for codes 4, 8 and 9.
        if (request.replyTo == null) return;
        Message reply = Message.obtain(null, what);
        reply.setData(data);
        try {
            request.replyTo.send(reply);
        } catch (RemoteException ignored) {
            // the player thread is gone
        }
    }
}
