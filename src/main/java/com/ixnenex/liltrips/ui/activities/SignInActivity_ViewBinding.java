/*
 * Binds the login button, the five language views and the two title texts of SignInActivity to
 * their layout views through Butterknife, and clears all eight fields on unbind.
 */
package com.ixnenex.liltrips.ui.activities;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixnenex.liltrips.R;

public class SignInActivity_ViewBinding implements Unbinder {
  private SignInActivity target;

  public SignInActivity_ViewBinding(SignInActivity target) {
    // Uses the window's decor view as the search root, so setContentView must have run before
    // binding.
    this(target, target.getWindow().getDecorView());
  }

  public SignInActivity_ViewBinding(SignInActivity target, View source) {
    this.target = target;

    // Each lookup throws if its id is absent or the view is not of the stated class, so the layout
    // has to contain all eight views.
    target.loginButton = Utils.findRequiredViewAsType(source, R.id.loginButton, "field 'loginButton'", Button.class);
    target.tv_kannada = Utils.findRequiredViewAsType(source, R.id.languageKannadaTV, "field 'tv_kannada'", TextView.class);
    target.tv_telugu = Utils.findRequiredViewAsType(source, R.id.languageTeluguTV, "field 'tv_telugu'", TextView.class);
    target.tv_tamil = Utils.findRequiredViewAsType(source, R.id.languageTamilTV, "field 'tv_tamil'", TextView.class);
    target.tv_english = Utils.findRequiredViewAsType(source, R.id.languageEnglishTV, "field 'tv_english'", TextView.class);
    target.tv_hindi = Utils.findRequiredViewAsType(source, R.id.languageHindiTV, "field 'tv_hindi'", TextView.class);
    target.aSchoolTV = Utils.findRequiredViewAsType(source, R.id.aSchoolTV, "field 'aSchoolTV'", TextView.class);
    target.busAppTV = Utils.findRequiredViewAsType(source, R.id.busAppTV, "field 'busAppTV'", TextView.class);
  }

  @Override
  public void unbind() {
    SignInActivity target = this.target;
    // unbind works only once; after that target is null and any further call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fields are set to null so the activity no longer holds the views.
    target.loginButton = null;
    target.tv_kannada = null;
    target.tv_telugu = null;
    target.tv_tamil = null;
    target.tv_english = null;
    target.tv_hindi = null;
    target.aSchoolTV = null;
    target.busAppTV = null;
  }
}
