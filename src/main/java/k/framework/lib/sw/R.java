package k.framework.lib.sw;

public final class R {
    public static final class attr {
        public static final int switchMinWidth = 2130772046;
        public static final int switchPadding = 2130772047;
        public static final int switchStyle = 2130772041;
        public static final int switchStyleOld = 2130772042;
        public static final int switchTextAppearance = 2130772045;
        public static final int textAllCaps = 2130772058;
        public static final int textColor = 2130772057;
        public static final int textColorHighlight = 2130772053;
        public static final int textColorHint = 2130772054;
        public static final int textColorLink = 2130772055;
        public static final int textOff = 2130772049;
        public static final int textOn = 2130772048;
        public static final int textSize = 2130772052;
        public static final int textStyle = 2130772056;
        public static final int thumb = 2130772050;
        public static final int thumbTextPadding = 2130772044;
        public static final int track = 2130772043;
        public static final int typeface = 2130772051;

        public attr() {
        }
    }

    public static final class drawable {
        public static final int old_switch_inner_holo_dark = 2130837846;
        public static final int old_switch_inner_holo_light = 2130837847;
        public static final int old_switch_thumb_activated_holo_dark = 2130837848;
        public static final int old_switch_thumb_activated_holo_light = 2130837849;
        public static final int old_switch_thumb_disabled_holo_dark = 2130837850;
        public static final int old_switch_thumb_disabled_holo_light = 2130837851;
        public static final int old_switch_thumb_holo_dark = 2130837852;
        public static final int old_switch_thumb_holo_light = 2130837853;
        public static final int old_switch_thumb_pressed_holo_dark = 2130837854;
        public static final int old_switch_thumb_pressed_holo_light = 2130837855;
        public static final int switch_bg_disabled_holo_dark = 2130837935;
        public static final int switch_bg_disabled_holo_light = 2130837936;
        public static final int switch_bg_focused_holo_dark = 2130837937;
        public static final int switch_bg_focused_holo_light = 2130837938;
        public static final int switch_bg_holo_dark = 2130837939;
        public static final int switch_bg_holo_light = 2130837940;
        public static final int switch_inner_holo_dark = 2130837941;
        public static final int switch_inner_holo_light = 2130837942;
        public static final int switch_thumb_activated_holo_dark = 2130837943;
        public static final int switch_thumb_activated_holo_light = 2130837944;
        public static final int switch_thumb_disabled_holo_dark = 2130837945;
        public static final int switch_thumb_disabled_holo_light = 2130837946;
        public static final int switch_thumb_holo_dark = 2130837947;
        public static final int switch_thumb_holo_light = 2130837948;
        public static final int switch_thumb_pressed_holo_dark = 2130837949;
        public static final int switch_thumb_pressed_holo_light = 2130837950;
        public static final int switch_track_holo_dark = 2130837951;
        public static final int switch_track_holo_light = 2130837952;

        public drawable() {
        }
    }

    public static final class id {
        public static final int monospace = 2131296311;
        public static final int sans = 2131296312;
        public static final int serif = 2131296313;

        public id() {
        }
    }

    public static final class string {
        public static final int switch_off = 2131165230;
        public static final int switch_on = 2131165229;

        public string() {
        }
    }

    public static final class style {
        public static final int Switch = 2131099661;
        public static final int Switch_Light = 2131099662;
        public static final int Switch_Light_Old = 2131099664;
        public static final int Switch_Old = 2131099663;
        public static final int Switch_TextAppearance = 2131099660;

        public style() {
        }
    }

    public static final class styleable {
        public static final int Switch_switchMinWidth = 3;
        public static final int Switch_switchPadding = 4;
        public static final int Switch_switchTextAppearance = 2;
        public static final int Switch_textOff = 6;
        public static final int Switch_textOn = 5;
        public static final int Switch_thumb = 7;
        public static final int Switch_thumbTextPadding = 1;
        public static final int Switch_track = 0;
        public static final int TextAppearance_textAllCaps = 7;
        public static final int TextAppearance_textColor = 6;
        public static final int TextAppearance_textColorHighlight = 2;
        public static final int TextAppearance_textColorHint = 3;
        public static final int TextAppearance_textColorLink = 4;
        public static final int TextAppearance_textSize = 1;
        public static final int TextAppearance_textStyle = 5;
        public static final int TextAppearance_typeface = 0;
        public static final int[] Switch = new int[]{2130772043, 2130772044, 2130772045, 2130772046, 2130772047, 2130772048, 2130772049, 2130772050};
        public static final int[] TextAppearance = new int[]{2130772051, 2130772052, 2130772053, 2130772054, 2130772055, 2130772056, 2130772057, 2130772058};

        public styleable() {
        }
    }
}
