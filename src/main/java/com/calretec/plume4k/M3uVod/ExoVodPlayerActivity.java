package com.calretec.plume4k.M3uVod;

import android.app.Activity;

public class ExoVodPlayerActivity extends Activity {
}
