package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.widget.Toast;

/**
 * Closes dialog 3, then shows a long toast (duration 1) saying track info could not be fetched.
 */
final class ToastRunnable implements Runnable{final Audioplayer_Main audioplayer;ToastRunnable(Audioplayer_Main ap){audioplayer=ap;}@Override
public final void run(){audioplayer.removeDialog(3);Toast.makeText(audioplayer,R.string.unable_to_get_track_info,1).show();}}
