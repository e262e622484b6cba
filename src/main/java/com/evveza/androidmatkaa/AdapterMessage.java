/*
 * Shows chat messages in a RecyclerView, with each row laid out as a text, image, audio or video
 * message. onBindViewHolder aligns the row and shows only the section that matches the message.
 * For audio there is one shared MediaPlayer, and playingPosition and playingHolder record which
 * row owns it. A tap in ViewHolder.onClick starts, pauses or switches playback. updatePlayingView
 * and updateNonPlayingView keep the play icon and seek bar in step. While audio plays, a Handler
 * loop through handleMessage moves the seek bar every 100 ms. When the player completes or is
 * released, releaseMediaPlayer sets playingPosition back to NO_POSITION.
 */
package com.evveza.androidmatkaa;

import static android.content.Context.MODE_PRIVATE;
import static com.evveza.androidmatkaa.constant.prefs;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class AdapterMessage extends  RecyclerView.Adapter<AdapterMessage.ViewHolder> implements Handler.Callback{



    ArrayList<Message> messages = new ArrayList<>();
    Context context;
    /**
     * There is a single player for the whole adapter, so starting a clip in one row must release
     * the clip in another.
     */
    private MediaPlayer mediaPlayer;
    /**
     * This is the adapter position whose audio is loaded. NO_POSITION means no row owns the
     * player.
     */
    private int playingPosition;
    /**
     * This message code tells handleMessage which messages are seek-bar ticks; other codes are
     * left to the Handler.
     */
    private static final int MSG_UPDATE_SEEK_BAR = 1845;
    private Handler uiUpdateHandler;
    /**
     * This is the holder currently showing the loaded audio. It is reassigned when that position
     * is bound again, because rows are recycled.
     */
    ViewHolder playingHolder;

    public AdapterMessage(Context context, ArrayList<Message> messages) {
        this.context = context;
        this.messages = messages;
        playingPosition = RecyclerView.NO_POSITION;
        // The no-argument Looper form binds the handler to the constructing thread's looper, and
        // passing this routes its messages to handleMessage.
        uiUpdateHandler = new Handler(this);

    }



    @NonNull
    @Override
    public AdapterMessage.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_item, parent, false);
        return new AdapterMessage.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterMessage.ViewHolder holder, final int position) {

        // For an admin viewer, admin messages go on the right; for any other viewer, they go on
        // the left. Either way, the viewer's own side is the right.
        if (context.getSharedPreferences(prefs,MODE_PRIVATE).getInt("is_admin",0) == 1){

            if (messages.get(position).isFromAdmin()){
                holder.parentView.setGravity(Gravity.RIGHT);
            }else {
                holder.parentView.setGravity(Gravity.LEFT);
            }
        }else{
            if (messages.get(position).isFromAdmin()){
                holder.parentView.setGravity(Gravity.LEFT);
            }else {
                holder.parentView.setGravity(Gravity.RIGHT);
            }

        }

        // All four sections are hidden first because holders are recycled. The branch below then
        // shows just one, or none if the attachment type matches nothing.
        holder.audioView.setVisibility(View.GONE);
        holder.imgView.setVisibility(View.GONE);
        holder.msgView.setVisibility(View.GONE);
        holder.videoView.setVisibility(View.GONE);

        // Text wins whenever content is non-empty and is not the literal "file". For example,
        // empty content with attachment type "audio" goes to the audio branch.
        if (!messages.get(position).getContent().isEmpty() && !messages.get(position).getContent().equals("file")){

            holder.msgView.setVisibility(View.VISIBLE);
            holder.time_text.setText(messages.get(position).getFormatted_time());
            holder.messageText.setText(messages.get(position).getContent());

        }else if (messages.get(position).getAttachmentType().equals("image")){

            holder.imgView.setVisibility(View.VISIBLE);
            holder.time_image.setText(messages.get(position).getFormatted_time());
            holder.imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The viewer is given a one-item list holding the full URL, built as
                    // project_root plus the relative attachment path.
                    List<String> images = new ArrayList<>();
                   images.add(constant.project_root + messages.get(position).getAttachmentUrl());

                    new StfalconImageViewer.Builder<>(context, images, new ImageLoader<String>() {
                        @Override
                        public void loadImage(ImageView imageView, String image) {
                            Glide.with(context).load(image).into(imageView);
                        }
                    })
                            .build()
                            .show(true);
                }
            });


            // The listener hides the spinner whether the load succeeds or fails. Returning false
            // in both cases still lets Glide set the image or handle the failure on the target.
            Glide.with(context).load(constant.project_root + messages.get(position).getAttachmentUrl())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(holder.imageAttachmentImageView);


        }else if (messages.get(position).getAttachmentType().equals("audio")){

            holder.audioView.setVisibility(View.VISIBLE);
            holder.time_audio.setText(messages.get(position).getFormatted_time());
            holder.running_time.setText(messages.get(position).getDuration());
            
            // Only the row at playingPosition shows live playback state. Rebinding it moves
            // playingHolder to this holder, because the earlier holder may now show another
            // message.
            if (position == playingPosition) {
                playingHolder = holder;
                updatePlayingView();
            } else {
                updateNonPlayingView(holder);
            }

        }else if (messages.get(position).getAttachmentType().equals("video")){


            holder.videoView.setVisibility(View.VISIBLE);


// The video is not played inline; the full URL is handed to PlayerActivity.
holder.videoView.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View view) {

        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("video_url", constant.project_root + messages.get(position).getAttachmentUrl());
        context.startActivity(intent);
    }
});


            holder.video_time.setText(messages.get(position).getFormatted_time());

            // The row shows only a thumbnail image, loaded from the message's thumbnail path.
            Glide.with(context).load(constant.project_root + messages.get(position).getThumbnail()).into(holder.videoAttachmentImageView);

        }
        }


    /**
     * Each tick copies the player's position into the seek bar and posts itself again 100 ms
     * later, which keeps the loop going. The loop stops when removeMessages is called in
     * updateNonPlayingView or updatePlayingView.
     */
    @Override
    public boolean handleMessage(@NonNull android.os.Message msg) {
        switch (msg.what) {
            case MSG_UPDATE_SEEK_BAR:
                playingHolder.sbProgress.setProgress(mediaPlayer.getCurrentPosition());
                uiUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEEK_BAR, 100);
                return true;
        }
        return false;
    }

    /**
     * The loop is cancelled only when this holder is the playing one, since the ticks always
     * update playingHolder. The bar is then disabled and reset to 0, and the icon is set back to
     * play.
     */
    private void updateNonPlayingView(ViewHolder holder) {
        if (holder == playingHolder) {
            // un-register the handler
            uiUpdateHandler.removeMessages(MSG_UPDATE_SEEK_BAR);
        }
        holder.sbProgress.setEnabled(false);
        holder.sbProgress.setProgress(0);

        holder.ivPlayPause.setImageResource(R.drawable.playico);
    }


    void releasePlayer() {
        // This does nothing when no player exists. Otherwise the playing holder's release resets
        // its row and clears playingPosition.
        if (mediaPlayer != null) playingHolder.releaseMediaPlayer();
    }

    /**
     * The seek bar is in milliseconds, because onPrepared sets its max to the duration. Ticks are
     * scheduled only while the player is actually playing, and are removed otherwise.
     */
    private void updatePlayingView() {
        playingHolder.sbProgress.setProgress(mediaPlayer.getCurrentPosition());
        playingHolder.sbProgress.setEnabled(true);
        if (mediaPlayer.isPlaying()) {
            uiUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEEK_BAR, 100);
            playingHolder.ivPlayPause.setImageResource(R.drawable.pauseico);

        } else {
            uiUpdateHandler.removeMessages(MSG_UPDATE_SEEK_BAR);
            playingHolder.ivPlayPause.setImageResource(R.drawable.playico);
        }
    }




    @Override
    public int getItemCount() {
        return messages.size();
    }


    /**
     * The holder is an inner, non-static class so that its listeners can read and change the
     * adapter's shared player state.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnLongClickListener {


    TextView messageText;
    LinearLayout parentView;

    LinearLayout imgView;
    LinearLayout audioView;
    LinearLayout videoView;

    LinearLayout msgView;
    TextView time_text;
    TextView time_image;
    TextView time_audio;
    TextView video_time;
    ImageView ivPlayPause;
    TextView running_time;
    ImageView imageAttachmentImageView,videoAttachmentImageView;
    ProgressBar progressBar;
    SeekBar sbProgress;

        @Override
        public void onClick(View v) {

            Log.e("play","0");
            // A tap on the row that owns the player toggles pause and resume on the existing
            // player.
            if (getAdapterPosition() == playingPosition) {
                Log.e("play","1");
                if (mediaPlayer.isPlaying()) {
                    Log.e("play","2");
                    mediaPlayer.pause();
                } else {
                    Log.e("play","3");
                    mediaPlayer.start();
                }
            } else {
                Log.e("play","4");
                // The new position is recorded before startMediaPlayer, because that method reads
                // the URL of messages.get(playingPosition).
                playingPosition = getAdapterPosition();
                // stop the current playing audio if exists
                if (mediaPlayer != null) {
                    Log.e("play","5");
                    if (null != playingHolder) {
                        Log.e("play","6");
                        updateNonPlayingView(playingHolder);
                    }
                    // The previous row's view is reset before its player is released, so that it
                    // stops showing progress.
                    mediaPlayer.release();
                }

                playingHolder = this;

                try {
                    Log.e("play","7");
                    startMediaPlayer(context);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            // On the new-clip path, preparation is asynchronous, so the player is not yet playing
            // here and the play icon shows. onPrepared later calls updatePlayingView again to
            // switch to pause.
            updatePlayingView();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Calls to setProgress from the tick loop also reach this method. Seeking only on user
            // drags stops each tick from seeking the player to where it already is.
            if (fromUser) {
                mediaPlayer.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
        /**
         * A new player is built for the current playingPosition and prepared without blocking.
         * Playback starts in onPrepared, and on completion releaseMediaPlayer resets everything.
         */
        private void startMediaPlayer(Context context) throws IOException {


            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(constant.project_root + messages.get(playingPosition).getAttachmentUrl());
            mediaPlayer.prepareAsync();

            // start playback once prepared
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Setting the max to the duration in milliseconds makes the getCurrentPosition
                    // values line up with the bar's range.
                    playingHolder.sbProgress.setMax(mediaPlayer.getDuration());
                    mp.start();
                    updatePlayingView();
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    releaseMediaPlayer();
                }
            });



        }
        /**
         * The view is reset first, which also cancels the tick loop, before the player is released
         * and nulled. Clearing playingPosition then makes the next tap on any row start a fresh
         * clip.
         */
        private void releaseMediaPlayer() {
            if (null != playingHolder) {
                updateNonPlayingView(playingHolder);
            }
            mediaPlayer.release();
            mediaPlayer = null;
            playingPosition = RecyclerView.NO_POSITION;
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so it does not go on to trigger the click's
            // play or pause.
            return true;
        }

        public ViewHolder(@NonNull View view) {
            super(view);

            progressBar = view.findViewById(R.id.imageLoadingProgressBar);
            messageText = view.findViewById(R.id.messageTextView);
            parentView  = view.findViewById(R.id.parentView);

            imgView  = view.findViewById(R.id.imgView);

            audioView  = view.findViewById(R.id.audioView);
            time_text  = view.findViewById(R.id.time_text);
            time_image  = view.findViewById(R.id.time_image);
            time_audio  = view.findViewById(R.id.time_audio);
            imageAttachmentImageView = view.findViewById(R.id.imageAttachmentImageView);
            videoAttachmentImageView = view.findViewById(R.id.videoAttachmentImageView);

            msgView   = view.findViewById(R.id.msgView);
            ivPlayPause = itemView.findViewById(R.id.ivPlayPause);
            video_time  = view.findViewById(R.id.video_time);
            videoView  = view.findViewById(R.id.videoView);
            running_time  = view.findViewById(R.id.running_time);
            sbProgress = itemView.findViewById(R.id.sbProgress);

            // This holder handles both the seek bar changes and the play button taps, so every row
            // talks to the same shared player.
            sbProgress.setOnSeekBarChangeListener(this);
            ivPlayPause.setOnClickListener(this);
            ivPlayPause.setOnLongClickListener(this);

        }
    }


}
