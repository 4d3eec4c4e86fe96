/*
 * Board activity that sets AppState.isFree to true before running the inherited onCreate.
 */
package com.dorletec.hearts;

import android.os.Bundle;

import app.hearts.AppState;
import app.hearts.BoardActivity;

public class HeartsFree extends BoardActivity {
	@Override
    public void onCreate(Bundle savedInstanceState){
		AppState.isFree=true;
		super.onCreate(savedInstanceState);
	}
}
