package com.telredex.phonedrive;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One intro page: an image and a short text, chosen by the page's position.
 */
public class IntroFragment extends Fragment {
    private static final String ARG_POSITION = "position";
    private static final int[] IMAGES = {R.drawable.intro_1, R.drawable.intro_2, R.drawable.intro_3, R.drawable.intro_4};

    public static IntroFragment newInstance(int position) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        int position = getArguments().getInt(ARG_POSITION);

        ImageView imageView = view.findViewById(R.id.introImage);
        imageView.setImageResource(IMAGES[position]);
        TextView textView = view.findViewById(R.id.introText);
        textView.setText(getResources().getStringArray(R.array.intro_texts)[position]);
        return view;
    }
}
