/*
 * Stand-in for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare (the SDK itself cannot be had).
 * show hands the title, text, link and image to the platform's own share chooser (ACTION_SEND).
 * Comment, site, site URL and title URL are fields of the SDK's own platforms, which the chooser
 * has no place for.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class OnekeyShare {
    private String title, text, url, imagePath;

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setComment(String comment) {
    }

    public void setSite(String site) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    public void setTitleUrl(String titleUrl) {
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
        if (imagePath != null) {
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        } else {
            send.setType("text/plain");
        }
        context.startActivity(Intent.createChooser(send, title));
    }
}
