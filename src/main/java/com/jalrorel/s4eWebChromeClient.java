package com.jalrorel;

import android.webkit.WebChromeClient;

/**
 * The chrome client base of the engine's web views; s4eWebView overrides the prompts it answers.
 */
class s4eWebChromeClient extends WebChromeClient
{
}
