/*
 * Builds a circular dashboard menu. onCreateView fills a list of six DashboardIcon entries, each
 * with an icon, label, background drawable and a Runnable that opens a screen through the host
 * activity. It then inflates the layout and hands the list to addMenuIcons. That method spreads
 * every entry except the last evenly on a ring around the centre view and binds the last entry to
 * the centre view itself. Ring click handlers find their entry by the list index stored in the
 * view tag, so the order of the list decides both where an entry sits and which action runs.
 */
package com.meltelix.wibmo.wallet.other.dash;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.pojo.DashboardIcon;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.cards.ListCardsActivity;

import java.util.ArrayList;

public class DashboardCircleFragment extends Fragment {

    /**
     * Kept across onCreateView calls; a view left over from an earlier call is detached from its
     * old parent before a new one is inflated.
     */
    private View rootView = null;

    FrameLayout menuContainer = null;

    private LinearLayout centerLayout;
    private TextView centerLabel;
    private ImageView centerIcon;

    ArrayList<DashboardIcon> icons;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A new list on every onCreateView, so entries never pile up when the view is recreated.
        icons = new ArrayList<>();

        DashboardIcon wallet = new DashboardIcon();
        wallet.setIcon(R.drawable.ic_menu_prepaid);
        wallet.setLabel("Wallet Card");
        wallet.setColour(R.drawable.fab_menu_oval_orange);
        // Each action calls getActivity() when clicked, not when built, so it uses the activity
        // the fragment is attached to at that moment.
        wallet.setAction(new Runnable() {
            public void run() {
                UiUtils.openAccountCard(getActivity());
            }
        });
        icons.add(wallet);

        DashboardIcon offers = new DashboardIcon();
        offers.setIcon(R.drawable.ic_redeem);
        offers.setLabel("Offers");
        offers.setColour(R.drawable.fab_menu_oval_blue);
        offers.setAction(new Runnable() {
            public void run() {
                UiUtils.openOffer(getActivity());
            }
        });
        icons.add(offers);

        DashboardIcon manageCards = new DashboardIcon();
        manageCards.setIcon(R.drawable.action_card_plus);
        manageCards.setLabel("Manage Cards");
        manageCards.setColour(R.drawable.fab_menu_oval_purple);
        manageCards.setAction(new Runnable() {
            public void run() {
                Intent i = new Intent(getActivity(), ListCardsActivity.class);
                getActivity().startActivity(i);
            }
        });
        icons.add(manageCards);

        DashboardIcon settings = new DashboardIcon();
        settings.setIcon(R.drawable.action_settings_light);
        settings.setLabel("Settings");
        settings.setColour(R.drawable.fab_menu_oval_green);
        settings.setAction(new Runnable() {
            public void run() {
                UiUtils.openSettings(getActivity());
            }
        });
        icons.add(settings);

        DashboardIcon billpay = new DashboardIcon();
        billpay.setIcon(R.drawable.action_calender);
        billpay.setLabel("Recharge/Bill Pay");
        billpay.setColour(R.drawable.fab_menu_oval_grey);
        billpay.setAction(new Runnable() {
            public void run() {
                UiUtils.openBillpay(getActivity());
            }
        });
        icons.add(billpay);

        // Added last, so this entry becomes the centre button rather than a ring item.
        DashboardIcon wibmoAccount = new DashboardIcon();
        wibmoAccount.setIcon(R.drawable.ic_menu_account);
        wibmoAccount.setLabel("Wallet");
        wibmoAccount.setColour(R.drawable.fab_menu_oval_brown);
        wibmoAccount.setAction(new Runnable() {
            public void run() {
                UiUtils.openWallet(getActivity());
            }
        });
        icons.add(wibmoAccount);

            if (rootView != null) {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) {
                    parent.removeView(rootView);
                }
            }
            try {
                // attachToRoot is false because the fragment framework attaches the returned view
                // to container itself.
                rootView = inflater.inflate(R.layout.fragment_circle_menu, container, false);
                menuContainer = (FrameLayout) rootView.findViewById(R.id.main);
                centerLayout = (LinearLayout) rootView.findViewById(R.id.roundedLayout);
                centerLabel = (TextView) rootView.findViewById(R.id.txtIcon);
                centerIcon = (ImageView) rootView.findViewById(R.id.imgIcon);
                // Must come after the four lookups above, since addMenuIcons writes into
                // menuContainer and the centre views.
                addMenuIcons(getActivity());
            } catch (InflateException e) {
            }

        return rootView;
    }

    /**
     * Builds one view tree per ring entry and adds it to menuContainer, then copies the last
     * entry's colour, icon, label and action onto the centre layout. With the six entries built in
     * onCreateView, five go on the ring and one in the centre.
     */
    private void addMenuIcons(final Context context) {
        // The last icon goes in the centre; the others are placed on a circle around it
        final int NUMBER_OF_ICONS = icons.size() - 1;
        for (int count = 0; count < NUMBER_OF_ICONS; count++) {

            DashboardIcon dashboardIcon = icons.get(count);

            final LinearLayout iconLayout = new LinearLayout(context);
            iconLayout.setOrientation(LinearLayout.VERTICAL);

            //Create the circle Layout
            LinearLayout.LayoutParams roundedLayout =
                    new LinearLayout.LayoutParams(UiUtils.dpToPx(context, 70),
                            UiUtils.dpToPx(context, 70));
            // A 70dp square that takes the entry's background drawable and centres the 50dp icon
            // inside it.
            final LinearLayout circleLayout = new LinearLayout(context);
            circleLayout.setOrientation(LinearLayout.VERTICAL);
            circleLayout.setLayoutParams(roundedLayout);
            circleLayout.setGravity(Gravity.CENTER);

            //Create the ImageView
            final ImageView iconView = new ImageView(context);
            LinearLayout.LayoutParams iconParams =
                    new LinearLayout.LayoutParams(UiUtils.dpToPx(context, 50),
                            UiUtils.dpToPx(context, 50));
            iconView.setLayoutParams(iconParams);

            //Create the layout parameters for the layout
            FrameLayout.LayoutParams screenLayout = new FrameLayout.LayoutParams(UiUtils.dpToPx(context, 95), UiUtils.dpToPx(context, 95));
            //Adding text

            final TextView textView = new TextView(context);
            // This TextView setter takes scaled pixels (sp), so the label follows the user's font
            // size.
            textView.setTextSize(10);
            textView.setTextColor(getResources().getColor(R.color.black_color));

            //Adding text params
            LinearLayout.LayoutParams textParams =
                    new LinearLayout.LayoutParams(UiUtils.dpToPx(context, 70),
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(textParams);
            textView.setGravity(Gravity.CENTER);


            screenLayout.gravity = Gravity.CENTER;
            iconLayout.setLayoutParams(screenLayout);

            circleLayout.addView(iconView);
            iconLayout.addView(circleLayout);
            iconLayout.addView(textView);

            // The tag holds the entry's index in icons; the click handler reads it back to find
            // the entry.
            iconView.setTag(count);

            new StringBuilder()
                    .append(count).append(dashboardIcon.getLabel());
            circleLayout.setBackgroundResource(dashboardIcon.getColour());
            iconView.setImageResource(dashboardIcon.getIcon());
            iconView.setColorFilter(getResources().getColor(R.color.white_color));
            textView.setText(dashboardIcon.getLabel());

            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new StringBuilder()
                            .append(view.getTag());
                    // Tag plus "" turns the boxed index into a string for parseInt; a tag of 2
                    // gives "2", then 2, the Manage Cards entry.
                    DashboardIcon dashboardIcon = icons.get(Integer.parseInt(view.getTag() + ""));
                    dashboardIcon.getAction().run();
                }
            });

            //Place the buttons on the screen
            float degrees = count * 360f / NUMBER_OF_ICONS - 90f;
            // Converts degrees to radians for Math.cos and Math.sin.
            float angle = (float) ((degrees * Math.PI) / 180);
            // Radius of 110dp: entry 0 ends at x = 0 and y = -110dp, and entry 1 (-18 degrees) at
            // about x = 104.6dp and y = -34dp.
            iconLayout.setTranslationX(UiUtils.dpToPx(context, 110) * (float) Math.cos(angle));
            iconLayout.setTranslationY(UiUtils.dpToPx(context, 110) * (float) Math.sin(angle));

            menuContainer.addView(iconLayout);
        }

        centerLayout.setBackgroundResource(icons.get(icons.size() - 1).getColour());
        centerIcon.setImageResource(icons.get(icons.size() - 1).getIcon());
        centerIcon.setColorFilter(getResources().getColor(R.color.white_color));
        centerLabel.setText(icons.get(icons.size() - 1).getLabel());
        // The centre runs the last entry's action directly and does not use a view tag.
        centerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new StringBuilder()
                        .append(view.getTag());
                icons.get(icons.size() - 1).getAction().run();
            }
        });

    }

}
