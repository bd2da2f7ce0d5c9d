/*
 * Plays a looping alert sound while forcing the audio route to in-call mode with speakerphone, and
 * plays one-shot preview sounds on a second player. play saves the current volume, mode, Bluetooth
 * SCO and speakerphone states when it creates the alert player. stop restores those states and
 * releases the player, so the two calls must pair. The preview player is independent and replaced
 * on each playPref.
 */
package com.ellevio.apclimites;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;

public class AvisoSonoro {

	// Media Player para reproducir el sonido de aviso.
	private static MediaPlayer mp;
	private static MediaPlayer mpPref;
	private static Handler haltarSonidoAviso;
	
	// Audiomanager para gestionar el tipo de reproducción del sonido de aviso.
	private static AudioManager audioManager;
	private static int amVolumen;
	private static int amModo;
	private static boolean amBluetoothSco;
	private static boolean amSpeakerphone;

	/**
	 * Setup runs only when no player exists. A second play before stop keeps the first sound and
	 * the first saved audio state and never restarts a sound already playing. An msTimer of 0
	 * means no automatic stop.
	 */
	protected static void play (Context context, int idSonido, int msTimer) {
		Log.d("play");
		if (mp == null) {
			mp = new MediaPlayer();
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setLooping(true);
			mp.setVolume(1, 1);
			AssetFileDescriptor afdSonido = context.getResources().openRawResourceFd(idSonido);
			try {
				mp.setDataSource(afdSonido.getFileDescriptor(), afdSonido.getStartOffset(), afdSonido.getLength());
				afdSonido.close();
				mp.prepare();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			amVolumen = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Sube el volumen a 3/4 del máximo mientras suena el aviso.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*3/4, 0);
			amModo = audioManager.getMode();
			amBluetoothSco = audioManager.isBluetoothScoOn();
			amSpeakerphone = audioManager.isSpeakerphoneOn();
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			audioManager.setBluetoothScoOn(false);
			audioManager.setSpeakerphoneOn(true);
			audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
		
		if (!mp.isPlaying()) {
			mp.start();
			
			 // Cancelación después de x tiempo.
				if (msTimer != 0) {
					// The Handler uses the calling thread's Looper, so stop later runs on that
					// thread.
					haltarSonidoAviso = new Handler();
					haltarSonidoAviso.postDelayed(new Runnable() { 
						@Override
						public void run() { stop(); }
					}, msTimer);
			}
		}
	}
	
	/**
	 * Restores the saved audio state, drops any pending timed stop and releases the player. Does
	 * nothing when no alert player exists, so repeated calls are harmless.
	 */
	protected static void stop() {
		Log.d("stop");
		if (mp != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, amVolumen, 0);
			audioManager.setMode(amModo);
			audioManager.setBluetoothScoOn(amBluetoothSco);
			audioManager.setSpeakerphoneOn(amSpeakerphone);
			audioManager.abandonAudioFocus(null);
			if (haltarSonidoAviso != null) haltarSonidoAviso.removeCallbacksAndMessages(null);
			mp.stop();
			mp.release();
			mp = null;
		}
	}

	protected static void playPref (Context context, int idSonido) {
		Log.d("playPref");
		// Releases any previous preview first, so at most one preview player exists.
		stopPref();
		mpPref = MediaPlayer.create(context, idSonido);
		mpPref.setLooping(false);
		mpPref.start();		
	}

	protected static void stopPref() {
		Log.d("stopPref");
		if (mpPref != null) {
			mpPref.stop();
			mpPref.release();
			mpPref = null;		
		}
	}
}
