/*
 * Lists the saved playlist, read from the database into the shared MusicPlayer.playList, and lets
 * the user pick a song to play, drag rows to reorder them, or tick rows and delete them. A long
 * press toggles an edit mode (isDragable) that shows the delete button, row checkboxes and drag
 * handles, and the back key leaves that mode before it leaves the screen. A broadcast receiver,
 * registered from onResume to onPause, moves the playing-row highlight when a new song id arrives.
 * Tapping a row returns that row's index to the caller with result code 101.
 */
package melmefen.xktitan.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.R;
import com.mobeta.android.dslv.DragSortListView;
import melmefen.xktitan.helper.SongDetail;
import melmefen.xktitan.util.BitmapHandler;

public class PlayList extends Activity implements View.OnClickListener{

    ListView listView;
    SongListAdapter adapter;
    TextView delete;
    LinearLayout addSong;
    /**
     * Songs ticked in edit mode; the checkbox listener in getView fills this list and deleteSongs
     * empties it after a delete.
     */
    List<SongDetail> itemsToDelete = new ArrayList<SongDetail>();
    DragSortListView lv;
    /**
     * Starts from the SongListId extra, or -1 when that extra is absent, and is later updated by
     * broadcasts and deletes; getView highlights the row whose getSongId equals it.
     */
    long playingSongId = -1;
    /**
     * Edit mode flag; getView reads it to choose between rows with a checkbox and drag handle and
     * plain rows with a play marker.
     */
    boolean isDragable = false;
    XkTitanDB db;

    /**
     * Action the receiver listens for; it is also a case label in onReceive, which a switch
     * accepts because it is a constant.
     */
    private final String PLAYLIST_RECEIVER = "PlayListBroadCastReciever";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_list);
        db = new XkTitanDB(this);
        playingSongId = getIntent().getLongExtra("SongListId", -1);
        delete = (TextView) findViewById(R.id.delete);
        listView = (ListView) findViewById(R.id.listView);
        addSong = (LinearLayout) findViewById(R.id.addSongLayout);
        // This is the same view as listView, cast to reach the drag-sort API, so the layout's
        // listView must be a DragSortListView.
        lv = (DragSortListView) listView;
        lv.setDropListener(onDrop);
        addSong.setOnClickListener(this);
        delete.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Passes back the tapped position, an index into MusicPlayer.playList, under code
                // 101 to the activity that started this one for a result.
                setResult(101, new Intent(PlayList.this, MusicPlayer.class)
                        .putExtra("SongListIndex", pos));
                finish();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Each long press flips edit mode, and notifyDataSetChanged redraws every visible
                // row so that checkboxes and handles appear or vanish together.
                isDragable = !isDragable;
                if (isDragable) {
                    delete.setVisibility(View.VISIBLE);
                } else {
                    delete.setVisibility(View.GONE);
                }
                lv.setDragEnabled(isDragable);
                adapter.notifyDataSetChanged();
                // Handled, so the release is not also taken as a tap on the row
                return true;
            }
        });

    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case PLAYLIST_RECEIVER:
                            // A missing extra yields -1, which leaves the highlight unchanged.
                            long id = intent.getLongExtra("Id", -1);
                            if (id != -1) {
                                playingSongId = id;
                                // onReceive runs on the main thread, so onResume has finished by
                                // then and setAdapter has already assigned adapter.
                                adapter.notifyDataSetChanged();
                            }
                            break;
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(broadcastReceiver, makeIntentFilter());
        // The list is rebuilt on every resume, so songs added in SelectSong show once that screen
        // finishes and this one returns.
        setAdapter();
    }


    private IntentFilter makeIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(PLAYLIST_RECEIVER);
        return filter;
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back only leaves that mode and keeps the screen open; a back press outside
        // edit mode finishes the screen.
        if (isDragable) {
            isDragable = false;
            delete.setVisibility(View.GONE);
            lv.setDragEnabled(isDragable);
            adapter.notifyDataSetChanged();
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registered again in onResume; any way this screen ends passes through here
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setAdapter() {
        // Replaces the shared list with a fresh read from the database. The adapter wraps that
        // same list object, so removals and inserts through the adapter change
        // MusicPlayer.playList too.
        MusicPlayer.playList = db.getPlayList();
        adapter = new SongListAdapter(MusicPlayer.playList);
        listView.setAdapter(adapter);
    }

    private void deleteSongs() {
        if (itemsToDelete.size() == 0) {
            Toast.makeText(this, "Please select song to delete", Toast.LENGTH_SHORT).show();
        } else {
            boolean isCurrentSong = false;
            long curId = 0;
            SongDetail current = null;
            // An index of -1 means there is no current track; curId then stays 0 and current stays
            // null.
            if (MusicPlayer.index != -1) {
                current = MusicPlayer.playList.get(MusicPlayer.index);
                curId = current.getId();
            }
            // Each ticked song is removed from the database and from the shared list, and
            // isCurrentSong records whether the current track was among them.
            for (SongDetail item : itemsToDelete) {
                if (item.getId() == curId) {
                    isCurrentSong = true;
                }
                db.deleteSong(item.getId());
                adapter.remove(item);
            }
            // With the list now empty, the index is cleared and the player is told to stop.
            if (MusicPlayer.playList.size() == 0) {
                MusicPlayer.index = -1;
                sendBroadcast(new Intent(MusicPlayer.MusicBroadCastReceiver).putExtra(MusicPlayer.BROADCAST_ACTION, MusicPlayer.STOP_TRACK));
            } else if (isCurrentSong) {
                // The current track was deleted, so the index is kept unless it now lies past the
                // end, in which case it is clamped to the last song (index 4 in a list left with 3
                // songs becomes 2); the player is then told to change track.
                if (MusicPlayer.index >= MusicPlayer.playList.size()) {
                    MusicPlayer.index = MusicPlayer.playList.size() - 1;
                }
                sendBroadcast(new Intent(MusicPlayer.MusicBroadCastReceiver).putExtra(MusicPlayer.BROADCAST_ACTION, MusicPlayer.CHANGE_TRACK));
            } else {
                // The playing song keeps its place after deletions before it
                MusicPlayer.index = MusicPlayer.playList.indexOf(current);
            }
            // Moves the highlight to whatever song the index now points at.
            if (MusicPlayer.index != -1) {
                playingSongId = MusicPlayer.playList.get(MusicPlayer.index).getSongId();
            }
            // A delete always ends edit mode and starts a new, empty selection.
            isDragable = false;
            delete.setVisibility(View.GONE);
            lv.setDragEnabled(false);
            itemsToDelete = new ArrayList<>();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addSongLayout:
                startActivity(new Intent(this, SelectSong.class));
                break;
            case R.id.delete:
                deleteSongs();
                break;
        }
    }

    /**
     * Adapter over the shared playlist. Each row uses list_layout; ArrayAdapter first fills the
     * title view, and getView then binds the whole row.
     */
    public class SongListAdapter extends ArrayAdapter<SongDetail> {

        public SongListAdapter(List<SongDetail> items) {
            super(PlayList.this, R.layout.list_layout, R.id.title, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = super.getView(position, convertView, parent);

            // A view that differs from convertView was just inflated, so its child views are
            // looked up once and cached in a ViewHolder tag; recycled views reuse the tag they
            // already carry.
            if (v != convertView && v != null) {
                ViewHolder holder = new ViewHolder();
                TextView title = (TextView) v.findViewById(R.id.title);
                TextView artist = (TextView) v.findViewById(R.id.singer);
                TextView albumName = (TextView) v.findViewById(R.id.album_name);
                ImageView icon = (ImageView) v.findViewById(R.id.img);
                ImageView dragHandle = (ImageView) v.findViewById(R.id.drag_handle);
                ImageView play = (ImageView) v.findViewById(R.id.play);
                CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);
                RelativeLayout detail = (RelativeLayout) v.findViewById(R.id.detail);
                View upperLine = v.findViewById(R.id.upperLine);
                View bottomLine = v.findViewById(R.id.bottomLine);
                FrameLayout mainLayout = (FrameLayout) v.findViewById(R.id.mainLayout);
                holder.mainLayout = mainLayout;
                holder.title = title;
                holder.artist = artist;
                holder.albumName = albumName;
                holder.icon = icon;
                holder.checkBox = checkBox;
                holder.dragHandle = dragHandle;
                holder.play = play;
                holder.detail = detail;
                holder.upperLine = upperLine;
                holder.bottomLine = bottomLine;
                v.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) v.getTag();

            SongDetail item = getItem(position);
            // Highlights the row whose song id matches playingSongId and shows that row's play
            // marker.
            if (playingSongId == item.getSongId()) {
                holder.mainLayout.setBackgroundResource(R.drawable.music_list_back);
                holder.play.setVisibility(View.VISIBLE);
            } else {
                holder.mainLayout.setBackgroundResource(R.drawable.music_list_trans_back);
                holder.play.setVisibility(View.INVISIBLE);
            }
            // The first row gets a 2 px top line, the last row gets a 2 px bottom line, and every
            // other line is 1 px; with a single song only the first-row case applies.
            if (position == 0) {
                holder.upperLine.getLayoutParams().height = 2;
                holder.bottomLine.getLayoutParams().height = 1;
            } else if (position == MusicPlayer.playList.size() - 1) {
                holder.upperLine.getLayoutParams().height = 1;
                holder.bottomLine.getLayoutParams().height = 2;
            } else {
                holder.upperLine.getLayoutParams().height = 1;
                holder.bottomLine.getLayoutParams().height = 1;
            }
            holder.title.setText(item.getTitle());
            holder.artist.setText(item.getArtist());
            holder.albumName.setText(item.getAlbumName());
            if (item.getIconPath() == null) {
                holder.icon.setImageResource(R.drawable.default_audio);
            } else {
                // The icon is decoded from its file at a requested 100 by 100 size on every bind.
                holder.icon.setImageBitmap(BitmapHandler.decodeSampledBitmapFromFile(item.getIconPath(), 100, 100));
            }
            // Edit mode hides the play marker even on the playing row. The checkbox state comes
            // from the item's own checked flag, so ticks are kept when rows are recycled.
            if (isDragable) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.dragHandle.setVisibility(View.VISIBLE);
                holder.play.setVisibility(View.GONE);
                holder.checkBox.setChecked(item.isChecked());
                // The tag gives the listener the item bound at that moment, because the view may
                // later be reused for another position.
                holder.checkBox.setTag(item);
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        SongDetail item = (SongDetail) cb.getTag();
                        item.setChecked(cb.isChecked());
                        if (cb.isChecked()) {
                            itemsToDelete.add(item);
                        } else {
                            itemsToDelete.remove(item);
                        }
                    }
                });
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.dragHandle.setVisibility(View.GONE);
            }
            return v;
        }
    }

    /**
     * Moves the dragged item through the adapter, which reorders MusicPlayer.playList itself, then
     * sets MusicPlayer.index to the new position of the playing song. For A,B,C with B playing at
     * index 1, a drag from 0 to 2 gives B,C,A and index 0.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            SongDetail item = adapter.getItem(from);
            adapter.remove(item);
            adapter.insert(item, to);

            if (playingSongId !=-1) {
                int cnt = 0;
                for (SongDetail song : MusicPlayer.playList) {
                    if (song.getSongId() == playingSongId) {
                        MusicPlayer.index = cnt;
                    }
                    cnt++;
                }
            }
        }
    };

    /**
     * Cached child views of one row, stored as that row's tag.
     */
    private class ViewHolder {
        public TextView title;
        public TextView artist;
        public TextView albumName;
        public ImageView icon;
        public CheckBox checkBox;
        FrameLayout mainLayout;
        RelativeLayout detail;
        public ImageView dragHandle;
        public ImageView play;
        View upperLine;
        View bottomLine;
    }


}
