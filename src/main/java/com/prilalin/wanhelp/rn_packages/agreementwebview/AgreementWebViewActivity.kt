/*
 * createIntent puts a title and a URL into the intent under the same keys that onCreate reads
 * back. onCreate builds the whole layout in code, with no XML, sized in dp converted to pixels.
 */
package com.prilalin.wanhelp.rn_packages.agreementwebview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.prilalin.wanhelp.R

/**
 * Shows an agreement page: a title bar with a back button over the page in a WebView.
 */
class AgreementWebViewActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Density turns dp into pixels: 48 dp at density 3.0 is 144 px.
    val density = resources.displayMetrics.density
    val titleBar = LinearLayout(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      setBackgroundColor(Color.WHITE)
      addView(
        ImageView(this@AgreementWebViewActivity).apply {
          setImageResource(R.drawable.ic_agreement_back)
          scaleType = ImageView.ScaleType.FIT_CENTER
          contentDescription = "返回"
          setOnClickListener { finish() }
        },
        LinearLayout.LayoutParams((48 * density).toInt(), (44 * density).toInt())
      )
      addView(
        TextView(this@AgreementWebViewActivity).apply {
          // A missing title extra shows an empty title.
          text = intent.getStringExtra(EXTRA_TITLE).orEmpty()
          textSize = 17f
          setTextColor(Color.parseColor("#272727"))
          gravity = Gravity.CENTER
        },
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
          // This right margin matches the 48 dp back button on the left, so the title centres on
          // the screen rather than on the space left over.
          rightMargin = (48 * density).toInt()
        }
      )
    }
    val webView = WebView(this).apply {
      // Setting a WebViewClient keeps links loading inside this WebView instead of opening another
      // app.
      webViewClient = WebViewClient()
      // A missing URL extra loads an empty string.
      loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      fitsSystemWindows = true
      addView(titleBar)
      // Height 0 with weight 1 lets the WebView fill all the height below the title bar.
      addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    })
  }

  companion object {
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_URL = "url"

    fun createIntent(context: Context, title: String, url: String): Intent {
      return Intent(context, AgreementWebViewActivity::class.java)
        .putExtra(EXTRA_TITLE, title)
        .putExtra(EXTRA_URL, url)
    }
  }
}
