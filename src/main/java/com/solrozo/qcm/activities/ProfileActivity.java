/*
 * Builds the signed-in user's author profile form in code, fills it from DataManager.getUser() and
 * writes the edits back as JSON. onCreate creates the edit views and keeps them in fields, and
 * save() later reads those fields. The save item is added to the menu only when a user exists, so
 * save() is only reached once every field has been created.
 */
package com.solrozo.qcm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.qmaker.core.entities.User;

import app.resources3.StringResources;
import data.DataManager;
import json.JsonConverter;

/**
 * The signed-in user's author profile: the name shown as author of the quizzes, first name,
 * email, website, a few words about them and whether the profile shows on shared quizzes. Saving
 * writes the user back where the sign-in keeps it (store "account", key "user"). Without a
 * signed-in user the screen only says to sign in: it never makes a user of its own.
 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * Null when no one is signed in; the edit fields and checkbox then stay null as well.
     */
    User user;
    EditText displayName, firstName, email, webSite, bibliography;
    CheckBox exposed;

    /**
     * Opens the profile screen.
     */
    public static void openProfile(Activity activity) {
        activity.startActivity(new Intent(activity, ProfileActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(StringResources.profile_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // Converts 16 dp to pixels: at a density of 2.0 this gives 32 px on each side of the form.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);

        user = DataManager.getUser();
        // Returning here leaves every edit field unset, and onCreateOptionsMenu then adds no save
        // item.
        if (user == null) {
            TextView note = new TextView(this);
            note.setText(StringResources.profile_sign_in_first);
            form.addView(note);
            return;
        }
        displayName = addField(form, StringResources.profile_display_name, user.getDisplayName(), InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        firstName = addField(form, StringResources.profile_first_name, user.getFirstName(), InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        email = addField(form, StringResources.profile_email, user.getEmail(), InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        webSite = addField(form, StringResources.profile_website, user.getWebSite(), InputType.TYPE_TEXT_VARIATION_URI);
        bibliography = addField(form, StringResources.profile_bibliography, user.getBibliography(), InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        exposed = new CheckBox(this);
        exposed.setText(StringResources.profile_exposed);
        exposed.setChecked(user.isExposed());
        // Ids come from the child count: the five fields get 1 to 5 and the checkbox gets 6.
        // Distinct ids let Android save and restore each view's state when the activity is
        // recreated.
        exposed.setId(form.getChildCount() + 1);
        form.addView(exposed);
    }

    private EditText addField(LinearLayout form, int hint, String value, int variation) {
        EditText field = new EditText(this);
        field.setHint(hint);
        // The text class is combined with the variation flag; the bibliography passes the
        // multi-line flag so it can wrap over several lines.
        field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        field.setText(value);
        field.setId(form.getChildCount() + 1);
        form.addView(field);
        return field;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The user check keeps save() from reading fields that were never created.
        if (user != null)
            menu.add(Menu.NONE, android.R.id.button1, Menu.NONE, StringResources.action_save)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == android.R.id.button1) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the edited fields into the signed-in user and stores it back.
     */
    void save() {
        // Each value is trimmed, so a field left blank is stored as an empty string rather than
        // null.
        user.displayName = displayName.getText().toString().trim();
        user.firstName = firstName.getText().toString().trim();
        user.email = email.getText().toString().trim();
        user.webSite = webSite.getText().toString().trim();
        user.bibliography = bibliography.getText().toString().trim();
        user.exposed = exposed.isChecked();
        // Marks the edit time in epoch milliseconds.
        user.updatedAt = System.currentTimeMillis();
        // The whole user is serialized and replaces the stored string, so every field is written,
        // not only the edited ones.
        DataManager.getStore("account").putString("user", new JsonConverter().toJson(user));
        Toast.makeText(this, StringResources.profile_saved, Toast.LENGTH_SHORT).show();
        // Closes the screen once the user has been stored.
        finish();
    }
}
