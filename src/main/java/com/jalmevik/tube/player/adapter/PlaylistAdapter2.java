/*
 * Shows playlists as rows, each with a name and a popup button whose menu adds songs to that
 * playlist, deletes it or renames it. The holder from createViewHolder caches a row's name view
 * and button in bindViews, and setPosition binds them to the row's Playlist. Loading all songs,
 * inserting song-playlist links and deleting run on new threads and hand results back through
 * runOnUiThread, while renaming writes to the DAO on the UI thread. The three DAOs are fetched
 * once in the constructor and shared by every action.
 */
package com.jalmevik.tube.player.adapter;

import android.app.Activity;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norledor.base.adapter.BaseArrayAdapter;
import com.norledor.base.utils.Logger;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.entity.Playlist;
import com.jalmevik.tube.player.entity.PlaylistDao;
import com.jalmevik.tube.player.entity.Song;
import com.jalmevik.tube.player.entity.SongDao;
import com.jalmevik.tube.player.entity.SongPlaylist;
import com.jalmevik.tube.player.entity.SongPlaylistDao;
import com.jalmevik.tube.player.helper.DatabaseManager;
import com.norledor.base.utils.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter2 extends BaseArrayAdapter<Playlist> {
	private PlaylistDao playlistDao;
	/**
	 * Assigned each time showRenameDialog builds a dialog and read by that dialog's positive
	 * callback, so it always refers to the input of the most recently built rename dialog.
	 */
	private EditText nameInput;
	private SongDao songDao;
	private SongPlaylistDao songPlaylistDao;
	private String[] menuTitles;

	@Override
	protected ViewHolder createViewHolder() {
		return newViewHolder();
	}

	public PlaylistAdapter2(Activity activity, List<Playlist> list) {
		super(activity, R.layout.item_playlist, list);
		playlistDao = DatabaseManager.getInstance(activity).getDaoSession()
				.getPlaylistDao();
		songDao = DatabaseManager.getInstance(activity).getDaoSession()
				.getSongDao();
		songPlaylistDao = DatabaseManager.getInstance(activity).getDaoSession()
				.getSongPlaylistDao();
		menuTitles = new String[] {
				activity.getString(R.string.add_to_playlist),
				activity.getString(R.string.delete),
				activity.getString(R.string.rename) };
	}

	protected PlaylistViewHolder newViewHolder() {
		return new PlaylistViewHolder();
	}

	private class PlaylistViewHolder implements
			BaseArrayAdapter.ViewHolder {
		TextView nameView;
		View popupButton;

		@Override
		public void bindViews(View convertView) {
			nameView = convertView.findViewById(R.id.tvName);
			popupButton = convertView.findViewById(R.id.popup_button);
		}

		@Override
		public void setPosition(int position) {
			// The playlist is captured as final so the listener acts on this row's item; because
			// setPosition sets a new listener on each call, a recycled row's button never keeps an
			// older playlist.
			final Playlist playlist = getItem(position);
			nameView.setText(playlist.getName());
			popupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopupMenu popupMenu = new PopupMenu(activity, v);
					popupMenu.inflate(R.menu.music_playlist_fragment_menu);

					popupMenu
							.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									// Returns true for the three handled ids so the click is
									// consumed, and false for any other id.
									switch (item.getItemId()) {
									case R.id.item_delete:
										confirmDelete(playlist);
										break;
									case R.id.item_add_playlist:
										showAddToPlaylistDialog(playlist);
										break;
									case R.id.item_rename:
										scheduleRename(playlist);
										break;
									default:
										return false;
									}
									return true;
								}
							});
					popupMenu.show();
				}
			});
		}
	}

	/**
	 * Builds a list dialog of every stored song, fills it from a background load, and on Add
	 * inserts one SongPlaylist link per checked song.
	 */
	private void showAddToPlaylistDialog(final Playlist playlist) {
		View dialogView = activity.getLayoutInflater().inflate(
				R.layout.view_dialog_list, null);
		final ListView lvAllSongs = dialogView
				.findViewById(R.id.lvList);

		final TextView emptyView = dialogView
				.findViewById(R.id.tvEmptyView);
		final DialogSongAdapter dialogAdapter = new DialogSongAdapter(activity,
				new ArrayList<Song>());
		// The empty view reads "loading" until the load finishes and switches to the no-song text
		// only when the loaded list is empty, so a non-empty result simply hides it.
		emptyView.setText(R.string.loading);
		lvAllSongs.setEmptyView(emptyView);
		lvAllSongs.setAdapter(dialogAdapter);
		lvAllSongs.setDivider(null);

		// Thread designed for loading all songs from database.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final List<Song> list = songDao.loadAll();

				Logger.info("all song: " + list.size());
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dialogAdapter.clear();
						if (list != null) {
							for (Song song : list) {
								// Each loaded song is unchecked before it is added, so no song
								// starts out selected in the dialog.
								song.setChecked(false);
								dialogAdapter.add(song);
							}
							dialogAdapter.notifyDataSetChanged();
							if (list.isEmpty()) {
								emptyView.setText(activity
										.getString(R.string.no_song_text));
							}
						}
					}
				});
			}
		}).start();

		new MaterialDialog.Builder(activity)
				.title(activity.getString(R.string.add_to_playlist) + ": "
						+ playlist.getName())
				.customView(dialogView, false)
				.positiveText(R.string.add)
				.negativeText(activity.getString(R.string.cancel))
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						// Checked songs are read on the UI thread before the thread starts. The
						// thread writes one link per song, all with this playlist's id, so three
						// checked songs give three inserts. Existing links are not consulted, so
						// choosing a song already in the playlist inserts another row for it.
						final List<Song> list = dialogAdapter
								.getCheckedSongs();
						new Thread(new Runnable() {
							@Override
							public void run() {
								for (Song song : list) {
									SongPlaylist playlistSongs = new SongPlaylist();
									playlistSongs.setPlaylistId(playlist
											.getId());
									playlistSongs.setSongId(song.getId());
									songPlaylistDao.insert(playlistSongs);
								}
							}
						}).start();
						// The toast appears as soon as the insert thread is started, without
						// waiting for the inserts to complete.
						Toast.makeText(activity,
								activity.getString(R.string.song_added_to_playlist_message),
								Toast.LENGTH_SHORT).show();
					}
				}).build().show();
	}

	private void confirmDelete(final Playlist playlist) {

		new MaterialDialog.Builder(activity).title(activity.getString(R.string.delete))
				.content(activity.getString(R.string.delete_playlist_text)+": "+ playlist.getName())
				.positiveText(activity.getString(R.string.yes))
				.negativeText(activity.getString(R.string.no))
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						deletePlaylist(playlist);
					}
				}).show();
	}

	/**
	 * Schedule rename playlist.
	 * 
	 * @param playlist
	 *            a playlist which needs to be renamed.
	 */
	private void scheduleRename(final Playlist playlist) {
		// The thread does no work of its own; it only posts showRenameDialog back to the UI
		// thread, so the dialog opens on a later pass of the UI loop instead of inside the menu
		// click.
		new Thread(new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showRenameDialog(playlist);
					}
				});
			}
		}).start();
	}

	/**
	 * Show rename dialog.
	 * 
	 * @param playlist
	 *            a playlist which needs to be renamed.
	 */
	private void showRenameDialog(final Playlist playlist) {
		MaterialDialog dialog = new MaterialDialog.Builder(activity)
				.title(R.string.rename)
				.customView(R.layout.dialog_create_new_playlist, true)
				.positiveText(R.string.rename)
				.negativeText(R.string.cancel)
				.callback(new MaterialDialog.ButtonCallback() {

					@Override
					public void onPositive(MaterialDialog dialog) {
						// The text is trimmed, so "  Road Trip " is saved as "Road Trip". Blank
						// input changes nothing, and notifyDataSetChanged rebinds the rows so the
						// new name appears.
						String newName = nameInput.getEditableText().toString()
								.trim();
						if (!TextUtils.isEmpty(newName)) {
							KeyboardUtils.hideKeyboard(activity, nameInput);
							playlist.setName(newName);
							playlistDao.update(playlist);
							notifyDataSetChanged();
						}
					}
				}).build();

		// The positive button and nameInput are looked up only after build(), because the custom
		// view and action buttons exist only once the dialog has been built.
		final View positiveButton = dialog.getActionButton(DialogAction.POSITIVE);
		nameInput = dialog.getCustomView().findViewById(
				R.id.ed_createPlayList);
		nameInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Rename is enabled only when the trimmed text has at least one character.
				positiveButton.setEnabled(s.toString().trim().length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		dialog.show();
		// The button is disabled after show, so Rename stays off until the watcher sees non-blank
		// text.
		positiveButton.setEnabled(false);
	}

	/**
	 * Start background thread designed for deleting a playlist and songs in the
	 * playlist.
	 * 
	 * @param playlist
	 *            the playlist to delete.
	 */
	private void deletePlaylist(final Playlist playlist) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The playlist row is deleted first and then its link rows, matched by playlist
				// id; the row is removed from the adapter back on the UI thread, where changes to
				// the adapter's data belong.
				playlistDao.delete(playlist);
				songPlaylistDao
						.deleteSongPlaylistBaseOnPlaylist(playlist.getId());
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						remove(playlist);
						notifyDataSetChanged();
					}
				});
			}
		}).start();
	}
}
