/*
 * Drives the settings list: eight rows, where row 0 is a banner ad and each other row takes its
 * title, icon and control kind from three parallel arrays indexed by adapter position. Binding
 * reads the current values from SettingsParameter and LocaleHelper, and the switch, text field and
 * click listeners write changes back. Tapping a row opens a language picker, the activity's
 * remove-ads flow, a feedback email or an about dialog. Once ads are removed, both the ad row and
 * the remove-ads row collapse to zero size but still count toward getItemCount. mContext is set in
 * onCreateViewHolder, which always runs before any bind or click handler uses it.
 */
package com.telredex.phonedrive;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.telredex.phonedrive.utils.LocaleHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.cketti.mailto.EmailIntentBuilder;

public class SettingsViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private SettingsActivity mActivity;
    private SettingsParameter mSettingsParameter;

    /**
     * mTitleList, mIconList and mTypeList must keep the same length and order as the *_POS
     * constants. Their index-0 entries are never read, because position 0 is bound as the ad row
     * and returns early.
     */
    private int[] mTitleList = new int[] { 0, R.string.file_sharing, R.string.http_port, R.string.language, R.string.light_mode, R.string.remove_ads, R.string.contact_us, R.string.about };
    private int[] mIconList = new int[] { 0, R.drawable.sharing_icon, R.drawable.homepage_icon, R.drawable.language, R.drawable.light_mode_icon, R.drawable.remove_ads, R.drawable.mail_icon, R.drawable.info_icon };
    private int[] mTypeList = new int[]{ 0, SWITCH_TYPE, EDIT_TYPE, STATUS_TYPE, SWITCH_TYPE, NONE_TYPE, NONE_TYPE, NONE_TYPE };

    /**
     * Parallel to codeList: a language's label sits at the same index as its locale code. A code
     * that is not in codeList falls back to index 0.
     */
    private final String[] languageList = new String[] { "English", "Français", "简体中文", "繁體中文" };
    private final String[] codeList = new String[] { "", "fr", "zh", "zh-rTW" };

    private static final int STATUS_TYPE = 2;
    private static final int SWITCH_TYPE = 1;
    private static final int EDIT_TYPE = 3;
    private static final int NONE_TYPE = 4;

    /**
     * Adapter positions of the rows; they must match the indexes of the three arrays above.
     */
    private static final int ADS_POS = 0;
    private static final int FILE_SHARE_POS = 1;
    private static final int HTTP_PORT_POS = 2;
    private static final int LANGUAGE_POS = 3;
    private static final int LIGHT_MODE_POS = 4;
    private static final int REMOVE_ADS_POS = 5;
    private static final int CONTACT_POS = 6;
    private static final int ABOUT_POS = 7;

    /**
     * Loads a banner when the holder is created. After a failed load it retries up to five times,
     * five seconds apart, and a successful load resets the count.
     */
    class AdViewHolder extends RecyclerView.ViewHolder {
        View mView;
        AdView mAdView;
        int mReloadBannerCount;

        AdViewHolder(View itemView) {
            super(itemView);
            mReloadBannerCount = 0;
            mView = itemView;
            mAdView = mView.findViewById(R.id.adView);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mReloadBannerCount = 0;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d("MyTag", "Banner onAdFailedToLoad " + errorCode);
                    // After five failures in a row the count stays at 5 and automatic retries
                    // stop. The count restarts only when a later load, such as the one after
                    // onAdClosed, succeeds.
                    if (mReloadBannerCount < 5) {
                        ++mReloadBannerCount;

                        // Posts to the main looper, so the delayed loadAd runs on the UI thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mAdView.loadAd(new AdRequest.Builder().build());
                            }
                        }, 5000);
                    }
                }

                @Override
                public void onAdClosed() {
                    // Requests a fresh banner once the user returns from an opened ad.
                    mAdView.loadAd(new AdRequest.Builder().build());
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdLeftApplication() {
                }
            });


            // Runs once per holder rather than on each bind, so rebinding the row does not reload
            // the banner.
            mAdView.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * A single layout holds every control kind. onBindViewHolder shows only the ones that the
     * row's type needs.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        ImageView mImageView;
        TextView mTitleTextView;
        TextView mStatusTextView;
        EditText mEditTextView;
        Switch mSwitchButton;
        ImageView mDisclosureIndicator;

        ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mImageView = mView.findViewById(R.id.imageView);
            mTitleTextView = mView.findViewById(R.id.textView);
            mStatusTextView = mView.findViewById(R.id.textView2);
            mEditTextView = mView.findViewById(R.id.editText);
            mSwitchButton = mView.findViewById(R.id.switchButton);
            mDisclosureIndicator = mView.findViewById(R.id.rowDisclosureIndicator);
        }
    }

    public SettingsViewAdapter(SettingsActivity activity, SettingsParameter parameter) {
        mActivity = activity;
        mSettingsParameter = parameter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stores the parent's context for the bind and click code. viewType 0 inflates a settings
        // row, and any other value inflates the ad layout.
        mContext = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.settings_item_default, parent, false);
            return new ViewHolder(view);
        }

        View view = inflater.inflate(R.layout.settings_item_ads, parent, false);
        return new AdViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Only position 0 has view type 1, as getItemViewType shows.
        if (holder.getItemViewType() == 1) {
            AdViewHolder adViewHolder = (AdViewHolder) holder;

            // Both branches set visibility and size because holders are reused. A row that was
            // collapsed earlier has to be restored, and width and height of 0 stop the hidden row
            // from taking space in the list.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) adViewHolder.mView.getLayoutParams();
            if (!mSettingsParameter.getRemoveAds()) {
                adViewHolder.mView.setVisibility(View.VISIBLE);
                params.width = RecyclerView.LayoutParams.MATCH_PARENT;
                params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
            } else {
                adViewHolder.mView.setVisibility(View.GONE);
                params.height = 0;
                params.width = 0;
            }
            adViewHolder.mView.setLayoutParams(params);

            return;
        }

        final ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.mTitleTextView.setText(mTitleList[position]);
        viewHolder.mImageView.setImageResource(mIconList[position]);

        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewHolder.mView.getLayoutParams();
        // Once ads are removed, the remove-ads row itself collapses; every other row is restored
        // to full width.
        if (mSettingsParameter.getRemoveAds() && position == REMOVE_ADS_POS) {
            viewHolder.mView.setVisibility(View.GONE);
            params.height = 0;
            params.width = 0;
        } else {
            params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
            params.width = RecyclerView.LayoutParams.MATCH_PARENT;
            viewHolder.mView.setVisibility(View.VISIBLE);
        }
        viewHolder.mView.setLayoutParams(params);



        // Each case sets all four controls' visibility, because a recycled holder may still show
        // the controls of another row type.
        switch (mTypeList[position]) {
            case SWITCH_TYPE:
                viewHolder.mStatusTextView.setVisibility(View.GONE);
                viewHolder.mEditTextView.setVisibility(View.GONE);
                viewHolder.mSwitchButton.setVisibility(View.VISIBLE);
                viewHolder.mDisclosureIndicator.setVisibility(View.GONE);

                // A recycled row still holds the listener of the row it showed before, which
                // setChecked would call with this row's value.
                viewHolder.mSwitchButton.setOnCheckedChangeListener(null);
                if (position == FILE_SHARE_POS)
                    viewHolder.mSwitchButton.setChecked(mSettingsParameter.getFileSharing());
                else if (position == LIGHT_MODE_POS)
                    viewHolder.mSwitchButton.setChecked(mSettingsParameter.getLightMode());

                // The listener captures position, so the toggle writes only the preference of the
                // row it was bound to.
                viewHolder.mSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (position == FILE_SHARE_POS)
                            mSettingsParameter.setFileSharing(isChecked);
                        else if (position == LIGHT_MODE_POS)
                            mSettingsParameter.setLightMode(isChecked);
                    }
                });
                break;
            case STATUS_TYPE:
                viewHolder.mStatusTextView.setVisibility(View.VISIBLE);
                viewHolder.mEditTextView.setVisibility(View.GONE);
                viewHolder.mSwitchButton.setVisibility(View.GONE);
                viewHolder.mDisclosureIndicator.setVisibility(View.VISIBLE);
                // Finds the index of the current code in codeList. For example, "fr" stops the
                // loop at 1, giving "Français". A code that is not listed, such as "de", runs the
                // loop to 4, which is out of range and so resets to 0, showing "English".
                if (position == LANGUAGE_POS) {
                    String language = LocaleHelper.getLanguage(mContext);
                    int langIndex = 0;
                    for (String code : codeList) {
                        if (code.compareTo(language) == 0)
                            break;
                        ++langIndex;
                    }
                    if (languageList.length <= langIndex) {
                        langIndex = 0;
                    }
                    viewHolder.mStatusTextView.setText(languageList[langIndex]);
                }
                break;
            case EDIT_TYPE:
                viewHolder.mStatusTextView.setVisibility(View.GONE);
                viewHolder.mEditTextView.setVisibility(View.VISIBLE);
                viewHolder.mSwitchButton.setVisibility(View.GONE);
                viewHolder.mDisclosureIndicator.setVisibility(View.GONE);
                if (position == HTTP_PORT_POS) {
                    viewHolder.mEditTextView.setText(String.valueOf(mSettingsParameter.getHttpPort()));
                }

                // Saves the port while the user types, without waiting for the field to lose
                // focus.
                viewHolder.mEditTextView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // An empty field or a port outside 1-65535 is ignored, so the last
                        // stored port stays. The field takes at most five digits.
                        if (position == HTTP_PORT_POS && !s.toString().isEmpty()) {
                            int port = Integer.parseInt(s.toString());
                            if (port > 0 && port <= 65535)
                                mSettingsParameter.setHttpPort(port);
                        }
                    }
                });
                break;
            case NONE_TYPE:
                viewHolder.mStatusTextView.setVisibility(View.GONE);
                viewHolder.mEditTextView.setVisibility(View.GONE);
                viewHolder.mSwitchButton.setVisibility(View.GONE);
                viewHolder.mDisclosureIndicator.setVisibility(View.VISIBLE);
                break;
        }

        // keyboardChange rebinds every row when the keyboard closes, so this also takes focus off
        // the port field at that point.
        viewHolder.mEditTextView.clearFocus();
        viewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only rows with a visible disclosure indicator react to taps, namely the
                // STATUS_TYPE and NONE_TYPE rows: language, remove ads, contact and about.
                if (viewHolder.mDisclosureIndicator.getVisibility() == View.VISIBLE) {
                    animateClicked(viewHolder.itemView);

                    if (position == LANGUAGE_POS) {
                        // Builds a single-choice list of languageList and checks the current
                        // language, using the same lookup and index-0 fallback as the bind step.
                        ArrayAdapter adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_single_choice, languageList);
                        final ListView listView = new ListView(mContext);
                        listView.setAdapter(adapter);
                        listView.setSelected(true);
                        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                        String language = LocaleHelper.getLanguage(mContext);
                        int iPos = 0;
                        for (String code : codeList) {
                            if (code.compareTo(language) == 0)
                                break;
                            ++iPos;
                        }
                        if (languageList.length <= iPos)
                            iPos = 0;
                        listView.setItemChecked(iPos, true);

                        listView.setMinimumHeight(30);

                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setView(listView);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // setItemChecked above ensures that one item is checked, so pos
                                // indexes codeList.
                                int pos = listView.getCheckedItemPosition();
                                String code = codeList[pos];
                                String language = LocaleHelper.getLanguage(mContext);
                                // The locale is set and the activity recreated only when the
                                // chosen code differs from the current one, so the screen's text
                                // reloads in the new language. Choosing the same language does
                                // nothing.
                                if (code.compareTo(language) != 0) {
                                    LocaleHelper.setLocale(mContext, code);
                                    mActivity.recreate();
                                }
                            }
                        });

                        builder.setNegativeButton(R.string.cancel, null);
                        builder.show();
                    } else if (position == REMOVE_ADS_POS) {
                        // SettingsActivity handles the remove-ads flow itself.
                        mActivity.onRemoveAds();
                    } else if (position == CONTACT_POS) {
                        contactUs(mContext);
                    } else if (position == ABOUT_POS) {
                        // Shows the about layout with "Version " followed by the version name from
                        // getBuildVersion.
                        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View aboutLayout = inflater.inflate(R.layout.about, null);

                        TextView versionTextView = aboutLayout.findViewById(R.id.versionTextView);
                        versionTextView.setText("Version " + getBuildVersion(mContext));

                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setView(aboutLayout);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.show();
                    }
                }
            }
        });
    }

    /**
     * Opens an email composer addressed to support, with a fixed subject. The body carries the app
     * version, device model, brand, OS release and the platform's version-code name, and each of
     * these values is also logged.
     */
    public static void contactUs(Context context) {
        String buildVersion = getBuildVersion(context);
        final String deviceModel = android.os.Build.MODEL;
        final String deviceBrand = android.os.Build.BRAND;
        final String deviceManufacturer = android.os.Build.MANUFACTURER;
        final String osVersion = android.os.Build.VERSION.RELEASE;
        // Takes the name of the Build.VERSION_CODES constant whose value is SDK_INT. The fields'
        // order is not their API levels' (the class has other fields, and L beside LOLLIPOP), so
        // an index would name another release; of two names for a level the later one is kept.
        String osName = "";
        // osName stays empty when no field's value equals SDK_INT.
        for (java.lang.reflect.Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                if (field.getType() == int.class && java.lang.reflect.Modifier.isStatic(field.getModifiers())
                        && field.getInt(null) == Build.VERSION.SDK_INT)
                    osName = field.getName();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        Log.d("MyTag", "buildVersion = " + buildVersion);
        Log.d("MyTag", "deviceModel = " + deviceModel);
        Log.d("MyTag", "deviceBrand = " + deviceBrand);
        Log.d("MyTag", "deviceManufacturer = " + deviceManufacturer);
        Log.d("MyTag", "osVersion = " + osVersion);
        Log.d("MyTag", "osName = " + osName);

        // The body begins with four empty lines, then has one line for each detail.
        final String body = String.format("\n\n\n\nVersion: %s\n" +
                        "Device: %s\n" +
                        "Brand: %s\n" +
                        "OS: %s\nOS Name: %s\n",
                buildVersion, deviceModel, deviceBrand, osVersion, osName);

        EmailIntentBuilder.from(context)
                .to("support@vendor.example")
                .subject("Feedback to Phone Drive Android")
                .body(body)
                .start();
    }

    /**
     * Returns the installed package's versionName, or an empty string when the package lookup
     * throws NameNotFoundException.
     */
    public static String getBuildVersion(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Flashes the row's selectedView overlay at 25% opacity, then fades it to transparent after a
     * 150 ms delay. The row layout must contain R.id.selectedView.
     */
    private void animateClicked(View itemView) {
        final View selectedView = itemView.findViewById(R.id.selectedView);

        selectedView.setAlpha(0.25f);
        selectedView.animate().setStartDelay(150).alpha(0.0f);
    }

    /**
     * Opens this app's store page through a market: URI, and shows a toast when no installed app
     * can handle that URI.
     */
    private void launchMarket() {
        Uri uri = Uri.parse("market://details?id=" + mActivity.getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            mActivity.startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, "couldn't launch the market", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public int getItemCount() {
        // Always 8, including the ad and remove-ads rows, because those rows collapse to zero size
        // instead of leaving the list.
        return mTitleList.length;
    }

    /**
     * Rebinds every row when the keyboard closes.
     */
    public void keyboardChange(boolean isOpen) {
        if (!isOpen)
            notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gets type 1 and every other position gets 0; onCreateViewHolder picks the
        // layout from this value.
        int type = 0;
        if (position == ADS_POS)
            type = 1;

        return type;
    }
}
