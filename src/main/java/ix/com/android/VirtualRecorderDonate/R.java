package ix.com.android.VirtualRecorderDonate;

public final class R {
    public static final class array {
        public static final int themes=0x7f040000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f050006;
        public static final int blue_verylight=0x7f050009;
        public static final int green_verylight=0x7f05000a;
        public static final int grey=0x7f050007;
        public static final int grey_light=0x7f050008;
        public static final int purple=0x7f050000;
        public static final int purple_light=0x7f050001;
        public static final int red=0x7f050002;
        public static final int red_dark=0x7f050004;
        public static final int red_light=0x7f050003;
        public static final int white=0x7f050005;
    }
    public static final class drawable {
        public static final int amp=0x7f020000;
        public static final int cassette=0x7f020001;
        public static final int cassette_gl_bg=0x7f020002;
        public static final int cassette_gl_overlay=0x7f020003;
        public static final int display_bg=0x7f020004;
        public static final int filelistdir=0x7f020005;
        public static final int filelistfile=0x7f020006;
        public static final int filelistfileaudio=0x7f020007;
        public static final int filelistfilemic=0x7f020008;
        public static final int ic_menu_moreoverflow_normal_holo_dark=0x7f020009;
        public static final int icon=0x7f02000a;
        public static final int left=0x7f02000b;
        public static final int miabout=0x7f02000c;
        public static final int miboost=0x7f02000d;
        public static final int miboost_green=0x7f02000e;
        public static final int midelete=0x7f02000f;
        public static final int miexit=0x7f020010;
        public static final int milimiter=0x7f020011;
        public static final int milimiter_green=0x7f020012;
        public static final int miloop=0x7f020013;
        public static final int miloop_green=0x7f020014;
        public static final int mioptions=0x7f020015;
        public static final int open=0x7f020016;
        public static final int part_1_gl=0x7f020017;
        public static final int part_2_gl=0x7f020018;
        public static final int pause=0x7f020019;
        public static final int pitchbar=0x7f02001a;
        public static final int play=0x7f02001b;
        public static final int record=0x7f02001c;
        public static final int right=0x7f02001d;
        public static final int stop=0x7f02001e;
        public static final int transparent=0x7f02001f;
        public static final int warning=0x7f020020;
    }
    public static final class id {
        public static final int Button01=0x7f070037;
        public static final int Button02=0x7f070036;
        public static final int ButtonLoad=0x7f07001a;
        public static final int ButtonMinus100=0x7f07000f;
        public static final int ButtonMinusOne=0x7f07000e;
        public static final int ButtonPlayPause=0x7f07001d;
        public static final int ButtonPlus100=0x7f070011;
        public static final int ButtonPlusOne=0x7f070013;
        public static final int ButtonRecord=0x7f070019;
        public static final int ButtonStop=0x7f07001e;
        public static final int CheckBox01=0x7f070031;
        public static final int ImageView01=0x7f070005;
        public static final int LinearLayout01=0x7f070003;
        public static final int LinearLayout02=0x7f070004;
        public static final int LinearLayout03=0x7f070006;
        public static final int LinearLayout04=0x7f070007;
        public static final int LinearLayout05=0x7f070009;
        public static final int LinearLayout06=0x7f070012;
        public static final int LinearLayout07=0x7f070021;
        public static final int LinearLayout08=0x7f070016;
        public static final int LinearLayout09=0x7f070014;
        public static final int LinearLayout10=0x7f07000c;
        public static final int LinearLayout100=0x7f070029;
        public static final int LinearLayout11=0x7f070023;
        public static final int LinearLayout12=0x7f070026;
        public static final int LinearLayout120=0x7f07001f;
        public static final int LinearLayout13=0x7f07002d;
        public static final int LinearLayout14=0x7f070030;
        public static final int LinearLayout15=0x7f07002e;
        public static final int LinearLayout16=0x7f070034;
        public static final int LinearLayout17=0x7f070032;
        public static final int LinearLayout91=0x7f070000;
        public static final int LinearLayout92=0x7f070001;
        public static final int LinearLayoutAd=0x7f07000b;
        public static final int LinearLayoutGL=0x7f070028;
        public static final int ListView91=0x7f070002;
        public static final int PitchText=0x7f070010;
        public static final int PreAmpText=0x7f070024;
        public static final int RadioButtonCall=0x7f070018;
        public static final int RadioButtonMic=0x7f070017;
        public static final int ScrollView01=0x7f07002a;
        public static final int SeekBar01=0x7f07000d;
        public static final int SeekBar02=0x7f070020;
        public static final int SeekBar03=0x7f070027;
        public static final int SurfaceView01=0x7f070015;
        public static final int TextView01=0x7f070008;
        public static final int TextView02=0x7f07000a;
        public static final int TextView03=0x7f07002f;
        public static final int TextView04=0x7f070035;
        public static final int TextView05=0x7f07002c;
        public static final int TextView06=0x7f07002b;
        public static final int TextViewStatus=0x7f07001c;
        public static final int TextViewTest=0x7f070025;
        public static final int linearLayout1=0x7f07001b;
        public static final int spinner1=0x7f070033;
        public static final int textView1=0x7f070022;
    }
    public static final class layout {
        public static final int contextmenu=0x7f030000;
        public static final int filelist=0x7f030001;
        public static final int filelistrow=0x7f030002;
        public static final int main=0x7f030003;
        public static final int main_2=0x7f030004;
        public static final int options=0x7f030005;
    }
    public static final class string {
        public static final int about=0x7f060001;
        public static final int app_name=0x7f060000;
    }
}
