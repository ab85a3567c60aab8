package com.alvora.frontlinesync.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.alvora.frontlinesync.util.OnboardingUtils;

/**
 * Has no layout of its own; it only hands off to onboarding.
 */
public class SplashScreenActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Send the user through the initial onboarding experience.
		OnboardingUtils.start(this);
	}
}
