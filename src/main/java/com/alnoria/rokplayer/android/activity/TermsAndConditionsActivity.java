/*
 * Shows the terms and conditions screen. Accepting records acceptance in ApplicationPreferences,
 * opens ChannelListActivity and closes this screen, while declining only closes it. The on-screen
 * buttons and the menu items both go through the same accept and decline methods.
 */
package com.alnoria.rokplayer.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.alnoria.rokplayer.android.R;
import com.alnoria.rokplayer.android.config.ApplicationPreferences;

@SuppressWarnings("unused")
public class TermsAndConditionsActivity extends Activity {

    private static final String TAG = "TermsAndConditionsActivity";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {              
        
        super.onCreate(savedInstanceState);
       
        // The layout must be set before setupViews, which looks up the accept and decline buttons
        // in it.
        setContentView(R.layout.terms_and_conditions_activity);
        setTitle(R.string.terms_and_conditions_title);                     
        setupViews();      
    }
       
    private void setupViews() {
        
        // Setup the accept button.
        Button acceptButton = (Button) findViewById(R.id.accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                    
                accept();
            }
        });

        // Setup the decline button.
        Button declineButton = (Button) findViewById(R.id.decline);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                    
                decline();
            }
        });
    }
    
    private void accept() {
        
        // Acceptance is stored first; then the channel list is started and this screen finished,
        // so it is removed from the back stack.
        ApplicationPreferences.setTermsAndConditionsAccepted(this, true);
        ChannelListActivity.show(this);
        finish();
    }
    
    private void decline() {
        
        // Declining writes no preference and opens nothing; it only closes this screen.
        finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.terms_and_conditions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean handled = true;
        
        switch (item.getItemId()) {
                
                // The menu items reuse the accept and decline ids, so both paths reach the same
                // handlers.
                case R.id.accept:                    
                    accept();
                    break;
                    
                case R.id.decline:                    
                    decline();
                    break;
                    
                default:
                    handled = super.onOptionsItemSelected(item);                    
                    break;
        }
        
        return handled;
    }
    
    public static void show(Context context) {

        // Starts this screen from any context, with no extras.
        Intent intent = new Intent(context, TermsAndConditionsActivity.class);
        context.startActivity(intent);
    }
}
