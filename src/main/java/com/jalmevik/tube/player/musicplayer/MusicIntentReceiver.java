/*
 * Turns media-button broadcasts into player commands. For an ACTION_MEDIA_BUTTON intent, it reads
 * the attached KeyEvent and, on key-down only, maps play, pause, next, previous, stop and
 * play/pause keys to the matching PlayerCommands call with the receiving context. Other actions,
 * key-up events and other key codes do nothing.
 */
package com.jalmevik.tube.player.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.norledor.base.utils.Logger;
import com.jalmevik.tube.player.media_controller.PlayerCommands;

public class MusicIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			Logger.trace("onReceive -- MusicIntentReceiver");
			KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

			// One press delivers both a down and an up event, so acting only on ACTION_DOWN keeps
			// a press from firing its command twice.
			if (key.getAction() == KeyEvent.ACTION_DOWN) {
				if (KeyEvent.KEYCODE_MEDIA_PLAY == key.getKeyCode()) {
					Logger.info("Lock play");
					PlayerCommands.play(ctx);
				} else if (KeyEvent.KEYCODE_MEDIA_PAUSE == key.getKeyCode()) {
					Logger.info("Lock pause");
					PlayerCommands.pause(ctx);
				} else if (KeyEvent.KEYCODE_MEDIA_NEXT == key.getKeyCode()) {
					Logger.info("Lock next");
					PlayerCommands.next(ctx);
				} else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == key.getKeyCode()) {
					Logger.info("Lock previous");
					PlayerCommands.previous(ctx);
				} else if (KeyEvent.KEYCODE_MEDIA_STOP == key.getKeyCode()) {
					Logger.info("Lock Stop");
					// The stop key closes the player rather than pausing it.
					PlayerCommands.closePlayer(ctx);
				} else if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == key.getKeyCode()) {
					Logger.info("Lock play Pause");
					PlayerCommands.playOrPause(ctx);
				}

			}
		}
	}
}
