/*
 * Finishes as soon as it is created, so starting it closes right away without showing any content.
 */
package ir.peltetia.activity;

import android.app.Activity;
import android.os.Bundle;

public class FinActivity extends Activity
{
	
	  @Override
	public void onCreate(Bundle savedInstanceState){
		/* Finishing */
		super.onCreate(savedInstanceState);
		finish();
	}
	  
}
