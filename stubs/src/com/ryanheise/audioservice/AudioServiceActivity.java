/* Stand-in for the audio_service plugin's AudioServiceActivity: a FlutterActivity with no service. */
package com.ryanheise.audioservice;

import io.flutter.embedding.android.FlutterActivity;

public class AudioServiceActivity extends FlutterActivity {
}
