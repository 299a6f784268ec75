/*
 * Holds two static catalogue lists of accessory entries that screens read to show products. Each
 * initiate method builds one list by appending fixed LedHolder entries in display order. Neither
 * method clears its list first, so each extra call appends a second full set of duplicates. Both
 * lists start empty and stay empty until their method runs, so callers must invoke them before
 * reading.
 */
package melmefen.xktitan.util;

import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.R;
import melmefen.xktitan.helper.LedHolder;

/**
 * Model class for led accessories shown in the screen.
 */
public class LedAccessories {

    /**
     * Shared mutable state filled only by initiateLightBars; readers see entries in the order they
     * were added.
     */
    public static List<LedHolder> lightBars = new ArrayList<>();
    /**
     * Filled only by initiateOthers, with the same entry layout as lightBars.
     */
    public static List<LedHolder> others = new ArrayList<>();

    /**
     * Appends twelve entries. Each entry passes, in order, the section label, a fixed label, an
     * image resource, a display title, a price as text, a multi-line description and a product
     * page address. Prices stay strings, so no arithmetic is done on them here.
     */
    public static void initiateLightBars() {
        // The description uses "\n" separators so each feature shows on its own line, each line
        // starting with "- ".
        lightBars.add(new LedHolder("Light Bars", "TITAN", R.drawable.xk061051, "10in 50W Razor Series", "139.99",
                "- 10in long single row.\n- 10x5W Cree LEDs.\n- Flood+spot combo.", "http://www.shop.example/ProductDetails.asp?ProductCode=XK061051"));
        lightBars.add(new LedHolder("Light Bars", "TITAN", R.drawable.xk061051_g, "Green 10in Razor Series", "159.99",
                "- Special hunting fishing edition.\n- Less glare keep animals calmer.\n- Flood+spot combo.", "http://www.shop.example/ProductDetails.asp?ProductCode=XK061051-g"));
        lightBars.add(new LedHolder("Light Bars", "TITAN", R.drawable.xk061100, "20in 100W Razor Series", "219.99",
                "- 20in long single row.\n- 20x5W Cree LEDs.\n- Flood+spot combo.", "http://www.shop.example/ProductDetails.asp?ProductCode=XK061100"));

        lightBars.add(new LedHolder("Light Bars", "TITAN", R.drawable.xk061100_g, "Green 20in Razor Series", "239.99",
                "- Special hunting fishing edition.\n- Less glare keep animals calmer.\n- Flood+spot combo.", "http://www.shop.example/ProductDetails.asp?ProductCode=XK061100-g"));


        lightBars.add(new LedHolder("Light Bars", "TITAN", R.drawable.xk061150, "30in 150W Razor Series", "299.99",
                "- 30in long single row.\n- 30x5W Cree LEDs.\n- Flood+spot combo.", "http://www.shop.example/ProductDetails.asp?ProductCode=XK061150"));

        lightBars.add(new LedHolder("Light Bars", "TITAN", R.drawable.xk061200, "40in 200W Razor Series", "399.99",
                "- 40in long single row.\n- 40x5W Cree LEDs.\n- Flood+spot combo.", "http://www.shop.example/ProductDetails.asp?ProductCode=XK061200"));

        lightBars.add(new LedHolder("Light Bars", "TITAN", R.drawable.xk061250, "50in 250W Razor Series", "499.99",
                "- 50in long single row.\n- 50x5W Cree LEDs.\n- Flood+spot combo.", "http://www.shop.example/ProductDetails.asp?ProductCode=XK061250"));

        // From here the titles switch to a second series, whose descriptions list fewer,
        // higher-wattage LEDs per bar, for example 4x10W against 10x5W above.
        lightBars.add(new LedHolder("Light Bars", "TITAN", R.drawable.xk061040, "10in 40W Razor Pro", "179.99",
                "- 10in long single row.\n- 4x10W Cree LEDs.\n- Flood+spot combo.", "http://www.shop.example/ProductDetails.asp?ProductCode=XK061040"));

        lightBars.add(new LedHolder("Light Bars", "TITAN", R.drawable.xk061080, "18.5in 80W Razor Pro", "299.99",
                "- 18.5in long single row.\n- 8x10W Cree LEDs.\n- Flood+spot combo.", "http://www.shop.example/ProductDetails.asp?ProductCode=XK061080"));

        lightBars.add(new LedHolder("Light Bars", "TITAN", R.drawable.xk061120, "27in 120W Razor Pro", "399.99",
                "- 27in long single row.\n- 12x10W Cree LEDs.\n- Flood+spot combo.", "http://www.shop.example/ProductDetails.asp?ProductCode=XK061120"));

        lightBars.add(new LedHolder("Light Bars", "TITAN", R.drawable.xk061160, "35in 160W Razor Pro", "539.99",
                "- 35in long single row.\n- 16x10W Cree LEDs.\n- Flood+spot combo.", "http://www.shop.example/ProductDetails.asp?ProductCode=XK061160"));
        lightBars.add(new LedHolder("Light Bars", "TITAN", R.drawable.xk061201, "44in 200W Razor Pro", "649.99",
                "- 44in long single row.\n- 20x10W Cree LEDs.\n- Flood+spot combo.", "http://www.shop.example/ProductDetails.asp?ProductCode=XK061201"));
    }

    /**
     * Appends five entries with the section label "Others"; the label matches the list it goes
     * into, as "Light Bars" does above.
     */
    public static void initiateOthers() {
        others.add(new LedHolder("Others", "TITAN", R.drawable.xk061001, "Rock Crawl Light", "59.99",
                "- 10pc compact pods.\n- Easy install.\n- No drilling required.", "http://www.shop.example/ProductDetails.asp?ProductCode=XK061001"));

        // Its link carries a longer product code suffix than the image resource name, so the two
        // are not derived from each other.
        others.add(new LedHolder("Others", "TITAN", R.drawable.xk061010, "15w Modular Light", "29.99",
                "- 15w 12-24V.\n- Modular stackable design.\n- White/Blue/Red/Amber.", "http://www.shop.example/ProductDetails.asp?ProductCode=XK061010-F-1"));

        others.add(new LedHolder("Others", "TITAN", R.drawable.xk061020, "20w Flush Mount Light", "34.99",
                "- 20w 12-24V.\n- Flush mount design.\n- Spot or flood.", "http://www.shop.example/ProductDetails.asp?ProductCode=XK061020"));

        others.add(new LedHolder("Others", "TITAN", R.drawable.xk061035, "35w Work Light", "54.99",
                "- 35w 12-24V.\n- Ultra bright.\n- Spot or flood.", "http://www.shop.example/ProductDetails.asp?ProductCode=XK061035"));

        others.add(new LedHolder("Others", "TITAN", R.drawable.xk061060, "60w Work Light", "99.99",
                "- 6x10w Cree LED.\n- Ultra bright.\n- Spot or flood.", "http://www.shop.example/ProductDetails.asp?ProductCode=XK061060"));
    }
}
