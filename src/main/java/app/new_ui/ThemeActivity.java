/*
 * Lets the user pick a lock screen background from six choices and saves the pick through
 * AppSettings. Themes 1 to 4 are images cached as 1.jpg to 4.jpg under AppUtils.themePath and
 * fetched when missing, theme 5 is a built-in background with the overlay hidden, and theme 6 is a
 * user image picked and cropped into 5.jpg. applyTheme marks the chosen button, updates the
 * preview and sets imagePath, and saveTheme stores selectedTheme and imagePath when done is
 * tapped. Leaving by back, home or done reopens the lock screen named by the "activity" extra
 * before finishing.
 */
package app.new_ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.soundcloud.android.crop.Crop;

import inno.galleryapplocker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kk.androidutils.InstanceMessageUtils;
import kk.applocker.LocalLockPINActivity;
import kk.applocker.LocalLockPatternActivity;
import kk.applocker.UILApplication;
import app.notify.AppSettings;
import app.data.AppUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ThemeActivity extends BaseActivity2 {
    private SharedPreferences prefs;
    private ImageView theme1Button, theme1Background;
    private ImageView theme2Button, theme2Background;
    private ImageView theme3Button, theme3Background;
    private ImageView theme4Button, theme4Background;
    private ImageView theme5Button, theme5Background;
    private ImageView theme6Button, theme6Background;
    /**
     * Index from 1 to 6; onCreate loads the saved index, then it changes on each button tap or
     * finished crop.
     */
    private int selectedTheme = 1;
    private int themeColor;
    private ImageView previewImage, backgroundImage;
    /**
     * The file stored with the theme index; applyTheme keeps it in step with selectedTheme.
     */
    private String imagePath = AppUtils.themePath + "/1.jpg";
    /**
     * Set by downloadTheme; onCreate reads it after the four file checks to decide whether to
     * disable the first four buttons.
     */
    private boolean internetAvailable = true;
    /**
     * Names the lock screen to reopen on leaving; read from the intent in onCreate.
     */
    private String activity;
    private View overlay;

    /**
     * Clears the tick from all six buttons first, so only the chosen one shows it; an index
     * outside 1 to 6 leaves no button ticked and the preview and imagePath unchanged.
     */
    private void applyTheme(int index) {
        theme1Button.setImageBitmap(null);
        theme2Button.setImageBitmap(null);
        theme3Button.setImageBitmap(null);
        theme4Button.setImageBitmap(null);
        theme5Button.setImageBitmap(null);
        theme6Button.setImageBitmap(null);
        switch (index) {
            case 1:
                theme1Button.setImageResource(R.drawable.theme_tic);
                overlay.setVisibility(View.VISIBLE);
                imagePath = AppUtils.themePath + "/1.jpg";
                // RGB_565 uses two bytes per pixel instead of four, which suits this opaque JPEG
                // preview.
                UILApplication.picasso.load(new File(imagePath)).centerCrop().fit().noFade().config(Bitmap.Config.RGB_565).into(previewImage);
                break;
            case 2:
                theme2Button.setImageResource(R.drawable.theme_tic);
                overlay.setVisibility(View.VISIBLE);
                imagePath = AppUtils.themePath + "/2.jpg";
                UILApplication.picasso.load(new File(imagePath)).centerCrop().fit().noFade().config(Bitmap.Config.RGB_565).into(previewImage);
                break;
            case 3:
                theme3Button.setImageResource(R.drawable.theme_tic);
                overlay.setVisibility(View.VISIBLE);
                imagePath = AppUtils.themePath + "/3.jpg";
                UILApplication.picasso.load(new File(imagePath)).centerCrop().fit().noFade().config(Bitmap.Config.RGB_565).into(previewImage);
                break;
            case 4:
                theme4Button.setImageResource(R.drawable.theme_tic);
                overlay.setVisibility(View.VISIBLE);
                imagePath = AppUtils.themePath + "/4.jpg";
                UILApplication.picasso.load(new File(imagePath)).centerCrop().fit().noFade().config(Bitmap.Config.RGB_565).into(previewImage);
                break;
            case 5:
                theme5Button.setImageResource(R.drawable.theme_tic);
                overlay.setVisibility(View.GONE);
                // No file backs this theme, so the saved path is cleared and the preview shows the
                // drawable background with no bitmap.
                imagePath = "";
                previewImage.setBackgroundResource(R.drawable.lock_screen_bg);
                previewImage.setImageBitmap(null);
                break;
            case 6:
                theme6Button.setImageResource(R.drawable.theme_tic);
                overlay.setVisibility(View.VISIBLE);
                // The custom theme lives in 5.jpg, the crop destination set in onActivityResult.
                imagePath = AppUtils.themePath + "/5.jpg";
                // Each new crop rewrites the file at this path, so the cached bitmap is dropped to
                // keep the previous image from showing.
                UILApplication.picasso.invalidate(new File(imagePath));
                UILApplication.picasso.load(new File(imagePath)).centerCrop().fit().noFade().config(Bitmap.Config.RGB_565).into(previewImage);
                break;
        }
    }

    /**
     * Returns at once; the image arrives on an OkHttp worker thread, is written to fileName under
     * themePath, then shown in imageView on the UI thread. Without network nothing is requested
     * and internetAvailable becomes false.
     */
    private void downloadTheme(String url,final String fileName,final ImageView imageView) {
        if (AppUtils.isNetworkAvailable(ThemeActivity.this)) {
            internetAvailable = true;
            // The download icon stays until the saved file is loaded over it.
            imageView.setImageResource(R.drawable.theme_download);
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(AppUtils.vendorUrl(url))
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            response.close();
                            throw new IOException("Unexpected code " + response);
                        }
                        // Creates the theme folder if missing; the stream then overwrites any
                        // earlier file of that name.
                        new File(AppUtils.themePath).mkdirs();
                        FileOutputStream fos = new FileOutputStream(AppUtils.themePath + "/" + fileName, false);
                        try {
                            fos.write(response.body().bytes());
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                        // Picasso's into must be called on the main thread, so the view update is
                        // posted back from the network callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UILApplication.picasso.load(new File(AppUtils.themePath + "/" + fileName)).fit().centerCrop().placeholder(R.drawable.theme_download).into(imageView);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A file that exists is never fetched again, so a partial one must go.
                        new File(AppUtils.themePath + "/" + fileName).delete();
                    }

                }
            });
        } else {
            internetAvailable = false;
        }
    }

    public void saveTheme() {
        AppSettings.saveThemeSelection(selectedTheme, imagePath, prefs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AppSettings.applySettings(this, prefs);
        setContentView(R.layout.theme_activity_main);

        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));

        setupActionBar(getSupportActionBar());

        activity = getIntent().getStringExtra("activity");
        backgroundImage = (ImageView) findViewById(R.id.imageview1);
        previewImage = (ImageView) findViewById(R.id.imageview_background1);
        overlay=findViewById(R.id.imageview_overlay);
        theme1Button = (ImageView) findViewById(R.id.theme1_but);
        theme1Background = (ImageView) findViewById(R.id.theme_background1_but);
        theme2Button = (ImageView) findViewById(R.id.theme2_but);
        theme2Background = (ImageView) findViewById(R.id.theme_background2_but);
        theme3Button = (ImageView) findViewById(R.id.theme3_but);
        theme3Background = (ImageView) findViewById(R.id.theme_background3_but);
        theme4Button = (ImageView) findViewById(R.id.theme4_but);
        theme4Background = (ImageView) findViewById(R.id.theme_background4_but);
        theme5Button = (ImageView) findViewById(R.id.theme5_but);
        theme5Background = (ImageView) findViewById(R.id.theme_background5_but);
        theme6Button = (ImageView) findViewById(R.id.theme6_but);
        theme6Background = (ImageView) findViewById(R.id.theme_background6_but);

        // The preview and the overlay take the intrinsic size of the theme_image drawable, so both
        // cover the same area.
        Drawable background1 = getResources().getDrawable(R.drawable.theme_image);
        int bgHeight =background1.getIntrinsicHeight();
        int  bgWidth =background1.getIntrinsicWidth();
        previewImage.getLayoutParams().width = bgWidth;
        previewImage.getLayoutParams().height =bgHeight;
        overlay.getLayoutParams().width = bgWidth;
        overlay.getLayoutParams().height = bgHeight;
        
        // An existing file is shown directly; a missing one is fetched and saved under this name.
        final File file1 = new File(AppUtils.themePath + "/1.jpg");
        if (file1.exists()) {
            UILApplication.picasso.load(file1).fit().centerCrop().placeholder(R.drawable.theme_download).into(theme1Background);
        } else {
            downloadTheme("http://www.app-vendor.example/Themes/App_Locker/2.jpg", "1.jpg", theme1Background);
        }

        final File file2 = new File(AppUtils.themePath + "/2.jpg");
        if (file2.exists()) {
            UILApplication.picasso.load(file2).fit().centerCrop().placeholder(R.drawable.theme_download).into(theme2Background);
        } else {
            downloadTheme("http://www.app-vendor.example/Themes/App_Locker/3.jpg", "2.jpg", theme2Background);
        }

        final File file3 = new File(AppUtils.themePath + "/3.jpg");
        if (file3.exists()) {
            UILApplication.picasso.load(file3).fit().centerCrop().placeholder(R.drawable.theme_download).into(theme3Background);
        } else {
            downloadTheme("http://www.app-vendor.example/Themes/App_Locker/4.jpg", "3.jpg", theme3Background);
        }

        final File file4 = new File(AppUtils.themePath + "/4.jpg");
        if (file4.exists()) {
            UILApplication.picasso.load(file4).fit().centerCrop().placeholder(R.drawable.theme_download).into(theme4Background);
        } else {
            downloadTheme("http://www.app-vendor.example/Themes/App_Locker/5.jpg", "4.jpg", theme4Background);
        }

        // Holds the result of the most recent downloadTheme call above, and stays true when all
        // four files exist because no call is made then.
        if (!internetAvailable) {
            InstanceMessageUtils.showToast(ThemeActivity.this, getString(R.string.internet_required));
            theme1Button.setEnabled(false);
            theme2Button.setEnabled(false);
            theme3Button.setEnabled(false);
            theme4Button.setEnabled(false);
        }

        themeColor = AppSettings.getThemeColor(this);
        // Theme 5 shows the current theme color instead of an image.
        theme5Button.setBackgroundColor(themeColor);
        selectedTheme = AppSettings.getThemeIndex(prefs);
        // Shows the saved choice before any listener is set, so the screen opens with it ticked.
        applyTheme(selectedTheme);
        theme1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = 1;
                applyTheme(selectedTheme);
            }
        });

        theme2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = 2;
                applyTheme(selectedTheme);
            }
        });

        theme3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = 3;
                applyTheme(selectedTheme);
            }
        });

        theme4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = 4;
                applyTheme(selectedTheme);
            }
        });

        theme5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = 5;
                applyTheme(selectedTheme);
            }
        });
        theme6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 2 is matched in onActivityResult; selectedTheme changes only after
                // the crop succeeds.
                Crop.pickImage(ThemeActivity.this, 2);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // First of two steps: the picked image goes to the crop screen, which writes 5.jpg under
        // themePath; result must be non-null because it carries the picked uri.
        if (requestCode == 2 && resultCode == RESULT_OK&&result!=null) {
            Uri source=result.getData();
            new File(AppUtils.themePath).mkdirs();
            Crop.of(source, Uri.fromFile(new File(AppUtils.themePath + "/5.jpg"))).start(this);
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {
            selectedTheme = 6;
            applyTheme(selectedTheme);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.recovery_email_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_done:
                // Saves before leaving; back and home leave without saving.
                saveTheme();
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Any other value reopens nothing and the screen just finishes.
        if (activity.equals("pin_lock")) {
            startActivity(new Intent(ThemeActivity.this, LocalLockPINActivity.class));
        } else if (activity.equals("pattern_lock")) {
            startActivity(new Intent(ThemeActivity.this, LocalLockPatternActivity.class));
        }
        finish();
    }
}
