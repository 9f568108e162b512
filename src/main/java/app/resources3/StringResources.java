/*
 * Keeps Android string resource ids in public static int fields so other code can read them
 * through this one class. The first run of fields assigns integer literals that repeat the digits
 * in each field's name. The second run copies values from R.string entries, nearly always under
 * the same name; gameModeHelp is one field that reads a differently named entry. The class is
 * abstract and declares no methods, so it is never instantiated and callers only touch its fields
 * statically. None of the fields is final: each one gets its value from its initializer, in file
 * order, when the class is first initialized, and any code may later overwrite it, which every
 * other reader then sees.
 */
package app.resources3;

/**
 * Android string resource identifiers.
 */
public abstract class StringResources
{
    /**
     * The literal 2131951685 is 15531962 below Integer.MAX_VALUE (2147483647), so it fits a plain
     * int with no L suffix and stays positive. Each numbered literal in this class begins with
     * 21319 and sits in the same narrow range, so the same holds for all of them.
     */
    public static int STRING_2131951685 = 2131951685;

    /**
     * 2131951767 minus 2131951685 in the field above gives 82. The gap between neighbouring fields
     * changes from line to line, so no value can be worked out from its position; only the literal
     * itself gives the id.
     */
    public static int STRING_2131951767 = 2131951767;

    /**
     * The compiler treats the digits in the name and the literal on the right as unrelated. Only
     * the literal sets the field's value, so a name and literal that no longer matched would still
     * compile, and readers would get the literal.
     */
    public static int STRING_2131951851 = 2131951851;

    /**
     * Because the field is static but not final, Java does not treat it as a constant variable. It
     * therefore cannot be used as a case label in a switch, and callers that compare an id against
     * it have to use if tests or equality checks instead.
     */
    public static int STRING_2131951972 = 2131951972;

    /**
     * As a non-constant field it is fetched by other classes when their code runs, instead of
     * being fixed into them when they are built. A value assigned here before they read it is the
     * one they see.
     */
    public static int STRING_2131952138 = 2131952138;

    /**
     * Any int field left without an initializer would default to 0. Every field in this class has
     * one, so 0 only appears if some code assigns it.
     */
    public static int STRING_2131952202 = 2131952202;

    public static int STRING_2131952260 = 2131952260;

    public static int STRING_2131952323 = 2131952323;

    public static int STRING_2131952388 = 2131952388;

    public static int STRING_2131952479 = 2131952479;

    public static int STRING_2131952548 = 2131952548;

    public static int STRING_2131952618 = 2131952618;

    public static int STRING_2131952673 = 2131952673;

    public static int STRING_2131952727 = 2131952727;

    public static int STRING_2131952801 = 2131952801;

    public static int STRING_2131952882 = 2131952882;

    public static int STRING_2131952948 = 2131952948;

    public static int STRING_2131953023 = 2131953023;

    /**
     * 2131953230 is 207 above the 2131953023 just before it, a much wider step than most. Such
     * jumps confirm that the numbered run is not a dense counting sequence.
     */
    public static int STRING_2131953230 = 2131953230;

    public static int STRING_2131953323 = 2131953323;

    public static int STRING_2131953408 = 2131953408;

    public static int STRING_2131953476 = 2131953476;

    public static int STRING_2131953549 = 2131953549;

    public static int STRING_2131953603 = 2131953603;

    public static int STRING_2131953688 = 2131953688;

    public static int STRING_2131953790 = 2131953790;

    public static int STRING_2131953886 = 2131953886;

    public static int STRING_2131953956 = 2131953956;

    /**
     * 2131951686 is exactly one above STRING_2131951685, the first field, yet it comes 28 fields
     * later in the file. File order therefore follows no numeric sort, and the quickest way to
     * find the field for a known id is to search for its digits.
     */
    public static int STRING_2131951686 = 2131951686;

    public static int STRING_2131951768 = 2131951768;

    public static int STRING_2131951852 = 2131951852;

    public static int STRING_2131951973 = 2131951973;

    public static int STRING_2131952140 = 2131952140;

    public static int STRING_2131952203 = 2131952203;

    public static int STRING_2131952262 = 2131952262;

    public static int STRING_2131952324 = 2131952324;

    public static int STRING_2131952389 = 2131952389;

    public static int STRING_2131952480 = 2131952480;

    public static int STRING_2131952549 = 2131952549;

    public static int STRING_2131952619 = 2131952619;

    public static int STRING_2131952674 = 2131952674;

    public static int STRING_2131952728 = 2131952728;

    public static int STRING_2131952803 = 2131952803;

    public static int STRING_2131952883 = 2131952883;

    public static int STRING_2131952949 = 2131952949;

    public static int STRING_2131953024 = 2131953024;

    public static int STRING_2131953232 = 2131953232;

    public static int STRING_2131953330 = 2131953330;

    public static int STRING_2131953410 = 2131953410;

    public static int STRING_2131953477 = 2131953477;

    public static int STRING_2131953550 = 2131953550;

    public static int STRING_2131953604 = 2131953604;

    public static int STRING_2131953689 = 2131953689;

    public static int STRING_2131953792 = 2131953792;

    public static int STRING_2131953888 = 2131953888;

    public static int STRING_2131953957 = 2131953957;

    /**
     * The field is public and static, so any package can read or assign it as
     * StringResources.STRING_2131951687 without an instance, which the abstract class would not
     * allow anyway.
     */
    public static int STRING_2131951687 = 2131951687;

    public static int STRING_2131951769 = 2131951769;

    public static int STRING_2131951853 = 2131951853;

    public static int STRING_2131951974 = 2131951974;

    public static int STRING_2131952141 = 2131952141;

    public static int STRING_2131952204 = 2131952204;

    public static int STRING_2131952265 = 2131952265;

    public static int STRING_2131952325 = 2131952325;

    public static int STRING_2131952391 = 2131952391;

    public static int STRING_2131952481 = 2131952481;

    public static int STRING_2131952550 = 2131952550;

    public static int STRING_2131952620 = 2131952620;

    public static int STRING_2131952675 = 2131952675;

    public static int STRING_2131952729 = 2131952729;

    public static int STRING_2131952804 = 2131952804;

    public static int STRING_2131952884 = 2131952884;

    public static int STRING_2131952950 = 2131952950;

    public static int STRING_2131953090 = 2131953090;

    public static int STRING_2131953233 = 2131953233;

    public static int STRING_2131953334 = 2131953334;

    public static int STRING_2131953411 = 2131953411;

    public static int STRING_2131953478 = 2131953478;

    public static int STRING_2131953551 = 2131953551;

    public static int STRING_2131953605 = 2131953605;

    public static int STRING_2131953693 = 2131953693;

    public static int STRING_2131953793 = 2131953793;

    public static int STRING_2131953891 = 2131953891;

    public static int STRING_2131953961 = 2131953961;

    /**
     * Assigning a new value here affects every later reader in the process. Class initialization
     * runs once per loaded class, so nothing puts the original literal back except loading the
     * class again.
     */
    public static int STRING_2131951688 = 2131951688;

    public static int STRING_2131951772 = 2131951772;

    public static int STRING_2131951855 = 2131951855;

    public static int STRING_2131951976 = 2131951976;

    public static int STRING_2131952142 = 2131952142;

    public static int STRING_2131952205 = 2131952205;

    public static int STRING_2131952266 = 2131952266;

    public static int STRING_2131952326 = 2131952326;

    public static int STRING_2131952392 = 2131952392;

    public static int STRING_2131952487 = 2131952487;

    public static int STRING_2131952551 = 2131952551;

    public static int STRING_2131952621 = 2131952621;

    public static int STRING_2131952676 = 2131952676;

    public static int STRING_2131952730 = 2131952730;

    public static int STRING_2131952805 = 2131952805;

    public static int STRING_2131952885 = 2131952885;

    public static int STRING_2131952951 = 2131952951;

    public static int STRING_2131953091 = 2131953091;

    public static int STRING_2131953234 = 2131953234;

    public static int STRING_2131953335 = 2131953335;

    public static int STRING_2131953412 = 2131953412;

    public static int STRING_2131953479 = 2131953479;

    public static int STRING_2131953552 = 2131953552;

    public static int STRING_2131953606 = 2131953606;

    public static int STRING_2131953696 = 2131953696;

    public static int STRING_2131953796 = 2131953796;

    public static int STRING_2131953892 = 2131953892;

    public static int STRING_2131953962 = 2131953962;

    /**
     * The fields are not volatile and no lock guards them. A value one thread writes is guaranteed
     * visible to another thread only after some synchronizing action between the two threads, per
     * the Java memory model.
     */
    public static int STRING_2131951689 = 2131951689;

    public static int STRING_2131951773 = 2131951773;

    public static int STRING_2131951856 = 2131951856;

    public static int STRING_2131951977 = 2131951977;

    public static int STRING_2131952143 = 2131952143;

    public static int STRING_2131952206 = 2131952206;

    public static int STRING_2131952267 = 2131952267;

    public static int STRING_2131952327 = 2131952327;

    public static int STRING_2131952393 = 2131952393;

    public static int STRING_2131952489 = 2131952489;

    public static int STRING_2131952552 = 2131952552;

    public static int STRING_2131952622 = 2131952622;

    public static int STRING_2131952677 = 2131952677;

    public static int STRING_2131952731 = 2131952731;

    public static int STRING_2131952811 = 2131952811;

    public static int STRING_2131952886 = 2131952886;

    public static int STRING_2131952952 = 2131952952;

    public static int STRING_2131953092 = 2131953092;

    public static int STRING_2131953235 = 2131953235;

    public static int STRING_2131953336 = 2131953336;

    public static int STRING_2131953413 = 2131953413;

    public static int STRING_2131953480 = 2131953480;

    public static int STRING_2131953553 = 2131953553;

    public static int STRING_2131953607 = 2131953607;

    public static int STRING_2131953698 = 2131953698;

    public static int STRING_2131953797 = 2131953797;

    public static int STRING_2131953895 = 2131953895;

    public static int STRING_2131953966 = 2131953966;

    public static int STRING_2131951690 = 2131951690;

    public static int STRING_2131951774 = 2131951774;

    public static int STRING_2131951857 = 2131951857;

    public static int STRING_2131951990 = 2131951990;

    public static int STRING_2131952147 = 2131952147;

    public static int STRING_2131952208 = 2131952208;

    public static int STRING_2131952268 = 2131952268;

    public static int STRING_2131952328 = 2131952328;

    public static int STRING_2131952394 = 2131952394;

    public static int STRING_2131952490 = 2131952490;

    public static int STRING_2131952553 = 2131952553;

    public static int STRING_2131952623 = 2131952623;

    public static int STRING_2131952678 = 2131952678;

    public static int STRING_2131952732 = 2131952732;

    public static int STRING_2131952813 = 2131952813;

    public static int STRING_2131952887 = 2131952887;

    public static int STRING_2131952953 = 2131952953;

    public static int STRING_2131953102 = 2131953102;

    public static int STRING_2131953236 = 2131953236;

    public static int STRING_2131953337 = 2131953337;

    public static int STRING_2131953414 = 2131953414;

    public static int STRING_2131953481 = 2131953481;

    public static int STRING_2131953554 = 2131953554;

    public static int STRING_2131953608 = 2131953608;

    public static int STRING_2131953699 = 2131953699;

    public static int STRING_2131953800 = 2131953800;

    public static int STRING_2131953896 = 2131953896;

    public static int STRING_2131953967 = 2131953967;

    /**
     * The values in this column go from 2131951690 in the field before to 2131951692 here. No
     * field in this run holds 2131951691, so searching this class for that id finds nothing.
     */
    public static int STRING_2131951692 = 2131951692;

    public static int STRING_2131951779 = 2131951779;

    public static int STRING_2131951858 = 2131951858;

    public static int STRING_2131951991 = 2131951991;

    public static int STRING_2131952148 = 2131952148;

    public static int STRING_2131952209 = 2131952209;

    public static int STRING_2131952269 = 2131952269;

    public static int STRING_2131952331 = 2131952331;

    public static int STRING_2131952396 = 2131952396;

    public static int STRING_2131952491 = 2131952491;

    public static int STRING_2131952555 = 2131952555;

    public static int STRING_2131952624 = 2131952624;

    public static int STRING_2131952679 = 2131952679;

    public static int STRING_2131952733 = 2131952733;

    public static int STRING_2131952815 = 2131952815;

    public static int STRING_2131952888 = 2131952888;

    public static int STRING_2131952954 = 2131952954;

    public static int STRING_2131953103 = 2131953103;

    public static int STRING_2131953237 = 2131953237;

    public static int STRING_2131953339 = 2131953339;

    public static int STRING_2131953415 = 2131953415;

    public static int STRING_2131953482 = 2131953482;

    public static int STRING_2131953555 = 2131953555;

    public static int STRING_2131953609 = 2131953609;

    public static int STRING_2131953720 = 2131953720;

    public static int STRING_2131953801 = 2131953801;

    public static int STRING_2131953897 = 2131953897;

    public static int STRING_2131953968 = 2131953968;

    /**
     * Java forbids two fields with the same name in one class. While each literal equals its
     * name's digits, no two numbered fields can share a value.
     */
    public static int STRING_2131951693 = 2131951693;

    public static int STRING_2131951780 = 2131951780;

    public static int STRING_2131951860 = 2131951860;

    public static int STRING_2131951992 = 2131951992;

    public static int STRING_2131952149 = 2131952149;

    public static int STRING_2131952210 = 2131952210;

    public static int STRING_2131952270 = 2131952270;

    public static int STRING_2131952334 = 2131952334;

    public static int STRING_2131952397 = 2131952397;

    public static int STRING_2131952492 = 2131952492;

    public static int STRING_2131952556 = 2131952556;

    public static int STRING_2131952625 = 2131952625;

    public static int STRING_2131952680 = 2131952680;

    public static int STRING_2131952734 = 2131952734;

    public static int STRING_2131952820 = 2131952820;

    public static int STRING_2131952889 = 2131952889;

    public static int STRING_2131952955 = 2131952955;

    public static int STRING_2131953117 = 2131953117;

    public static int STRING_2131953238 = 2131953238;

    public static int STRING_2131953342 = 2131953342;

    public static int STRING_2131953416 = 2131953416;

    public static int STRING_2131953483 = 2131953483;

    public static int STRING_2131953556 = 2131953556;

    public static int STRING_2131953610 = 2131953610;

    public static int STRING_2131953721 = 2131953721;

    public static int STRING_2131953802 = 2131953802;

    public static int STRING_2131953899 = 2131953899;

    public static int STRING_2131953969 = 2131953969;

    public static int STRING_2131951695 = 2131951695;

    public static int STRING_2131951781 = 2131951781;

    public static int STRING_2131951861 = 2131951861;

    public static int STRING_2131951993 = 2131951993;

    public static int STRING_2131952150 = 2131952150;

    public static int STRING_2131952211 = 2131952211;

    public static int STRING_2131952271 = 2131952271;

    public static int STRING_2131952335 = 2131952335;

    public static int STRING_2131952398 = 2131952398;

    public static int STRING_2131952493 = 2131952493;

    public static int STRING_2131952557 = 2131952557;

    public static int STRING_2131952626 = 2131952626;

    public static int STRING_2131952681 = 2131952681;

    public static int STRING_2131952736 = 2131952736;

    public static int STRING_2131952821 = 2131952821;

    public static int STRING_2131952890 = 2131952890;

    public static int STRING_2131952957 = 2131952957;

    public static int STRING_2131953126 = 2131953126;

    public static int STRING_2131953240 = 2131953240;

    public static int STRING_2131953343 = 2131953343;

    public static int STRING_2131953417 = 2131953417;

    public static int STRING_2131953484 = 2131953484;

    public static int STRING_2131953557 = 2131953557;

    public static int STRING_2131953611 = 2131953611;

    public static int STRING_2131953722 = 2131953722;

    public static int STRING_2131953804 = 2131953804;

    public static int STRING_2131953900 = 2131953900;

    public static int STRING_2131953975 = 2131953975;

    public static int STRING_2131951697 = 2131951697;

    public static int STRING_2131951782 = 2131951782;

    public static int STRING_2131951864 = 2131951864;

    public static int STRING_2131951995 = 2131951995;

    public static int STRING_2131952151 = 2131952151;

    public static int STRING_2131952212 = 2131952212;

    public static int STRING_2131952272 = 2131952272;

    public static int STRING_2131952337 = 2131952337;

    public static int STRING_2131952399 = 2131952399;

    public static int STRING_2131952494 = 2131952494;

    public static int STRING_2131952558 = 2131952558;

    public static int STRING_2131952627 = 2131952627;

    public static int STRING_2131952682 = 2131952682;

    public static int STRING_2131952738 = 2131952738;

    public static int STRING_2131952824 = 2131952824;

    public static int STRING_2131952891 = 2131952891;

    public static int STRING_2131952958 = 2131952958;

    public static int STRING_2131953127 = 2131953127;

    public static int STRING_2131953241 = 2131953241;

    public static int STRING_2131953346 = 2131953346;

    public static int STRING_2131953418 = 2131953418;

    public static int STRING_2131953485 = 2131953485;

    public static int STRING_2131953558 = 2131953558;

    public static int STRING_2131953613 = 2131953613;

    public static int STRING_2131953723 = 2131953723;

    public static int STRING_2131953809 = 2131953809;

    public static int STRING_2131953902 = 2131953902;

    public static int STRING_2131953978 = 2131953978;

    public static int STRING_2131951698 = 2131951698;

    /**
     * As with every numbered field, the initializer is a plain literal that reads no other class.
     * Its value is therefore fixed before any of the R.string copies further down are evaluated.
     */
    public static int STRING_2131951783 = 2131951783;

    public static int STRING_2131951865 = 2131951865;

    public static int STRING_2131951997 = 2131951997;

    public static int STRING_2131952152 = 2131952152;

    public static int STRING_2131952213 = 2131952213;

    public static int STRING_2131952273 = 2131952273;

    public static int STRING_2131952338 = 2131952338;

    public static int STRING_2131952401 = 2131952401;

    public static int STRING_2131952495 = 2131952495;

    public static int STRING_2131952560 = 2131952560;

    public static int STRING_2131952628 = 2131952628;

    public static int STRING_2131952683 = 2131952683;

    public static int STRING_2131952740 = 2131952740;

    public static int STRING_2131952825 = 2131952825;

    public static int STRING_2131952892 = 2131952892;

    public static int STRING_2131952959 = 2131952959;

    public static int STRING_2131953129 = 2131953129;

    public static int STRING_2131953243 = 2131953243;

    public static int STRING_2131953347 = 2131953347;

    public static int STRING_2131953420 = 2131953420;

    public static int STRING_2131953486 = 2131953486;

    public static int STRING_2131953559 = 2131953559;

    public static int STRING_2131953617 = 2131953617;

    public static int STRING_2131953724 = 2131953724;

    public static int STRING_2131953811 = 2131953811;

    public static int STRING_2131953903 = 2131953903;

    public static int STRING_2131953980 = 2131953980;

    public static int STRING_2131951699 = 2131951699;

    public static int STRING_2131951786 = 2131951786;

    public static int STRING_2131951866 = 2131951866;

    public static int STRING_2131951998 = 2131951998;

    public static int STRING_2131952153 = 2131952153;

    public static int STRING_2131952214 = 2131952214;

    public static int STRING_2131952274 = 2131952274;

    public static int STRING_2131952339 = 2131952339;

    public static int STRING_2131952407 = 2131952407;

    public static int STRING_2131952496 = 2131952496;

    public static int STRING_2131952562 = 2131952562;

    public static int STRING_2131952629 = 2131952629;

    public static int STRING_2131952684 = 2131952684;

    public static int STRING_2131952743 = 2131952743;

    public static int STRING_2131952826 = 2131952826;

    public static int STRING_2131952893 = 2131952893;

    public static int STRING_2131952960 = 2131952960;

    public static int STRING_2131953131 = 2131953131;

    public static int STRING_2131953245 = 2131953245;

    public static int STRING_2131953348 = 2131953348;

    public static int STRING_2131953422 = 2131953422;

    public static int STRING_2131953487 = 2131953487;

    public static int STRING_2131953560 = 2131953560;

    public static int STRING_2131953618 = 2131953618;

    public static int STRING_2131953725 = 2131953725;

    public static int STRING_2131953813 = 2131953813;

    public static int STRING_2131953904 = 2131953904;

    public static int STRING_2131953981 = 2131953981;

    public static int STRING_2131951700 = 2131951700;

    public static int STRING_2131951788 = 2131951788;

    public static int STRING_2131951867 = 2131951867;

    public static int STRING_2131952000 = 2131952000;

    public static int STRING_2131952154 = 2131952154;

    public static int STRING_2131952215 = 2131952215;

    public static int STRING_2131952275 = 2131952275;

    public static int STRING_2131952340 = 2131952340;

    public static int STRING_2131952408 = 2131952408;

    public static int STRING_2131952497 = 2131952497;

    public static int STRING_2131952563 = 2131952563;

    public static int STRING_2131952630 = 2131952630;

    public static int STRING_2131952685 = 2131952685;

    public static int STRING_2131952744 = 2131952744;

    public static int STRING_2131952827 = 2131952827;

    public static int STRING_2131952894 = 2131952894;

    public static int STRING_2131952961 = 2131952961;

    public static int STRING_2131953132 = 2131953132;

    public static int STRING_2131953246 = 2131953246;

    public static int STRING_2131953349 = 2131953349;

    public static int STRING_2131953423 = 2131953423;

    public static int STRING_2131953488 = 2131953488;

    public static int STRING_2131953561 = 2131953561;

    public static int STRING_2131953619 = 2131953619;

    public static int STRING_2131953730 = 2131953730;

    public static int STRING_2131953814 = 2131953814;

    public static int STRING_2131953905 = 2131953905;

    public static int STRING_2131953982 = 2131953982;

    public static int STRING_2131951701 = 2131951701;

    public static int STRING_2131951789 = 2131951789;

    public static int STRING_2131951869 = 2131951869;

    public static int STRING_2131952001 = 2131952001;

    public static int STRING_2131952155 = 2131952155;

    public static int STRING_2131952216 = 2131952216;

    public static int STRING_2131952276 = 2131952276;

    public static int STRING_2131952341 = 2131952341;

    public static int STRING_2131952409 = 2131952409;

    public static int STRING_2131952498 = 2131952498;

    public static int STRING_2131952566 = 2131952566;

    public static int STRING_2131952631 = 2131952631;

    public static int STRING_2131952686 = 2131952686;

    public static int STRING_2131952745 = 2131952745;

    public static int STRING_2131952829 = 2131952829;

    public static int STRING_2131952895 = 2131952895;

    public static int STRING_2131952963 = 2131952963;

    public static int STRING_2131953134 = 2131953134;

    public static int STRING_2131953250 = 2131953250;

    public static int STRING_2131953351 = 2131953351;

    public static int STRING_2131953424 = 2131953424;

    public static int STRING_2131953489 = 2131953489;

    public static int STRING_2131953563 = 2131953563;

    public static int STRING_2131953623 = 2131953623;

    public static int STRING_2131953731 = 2131953731;

    public static int STRING_2131953815 = 2131953815;

    public static int STRING_2131953906 = 2131953906;

    public static int STRING_2131953983 = 2131953983;

    public static int STRING_2131951704 = 2131951704;

    public static int STRING_2131951790 = 2131951790;

    public static int STRING_2131951870 = 2131951870;

    public static int STRING_2131952002 = 2131952002;

    public static int STRING_2131952156 = 2131952156;

    public static int STRING_2131952217 = 2131952217;

    public static int STRING_2131952277 = 2131952277;

    public static int STRING_2131952342 = 2131952342;

    public static int STRING_2131952410 = 2131952410;

    public static int STRING_2131952499 = 2131952499;

    public static int STRING_2131952567 = 2131952567;

    public static int STRING_2131952632 = 2131952632;

    public static int STRING_2131952687 = 2131952687;

    public static int STRING_2131952746 = 2131952746;

    public static int STRING_2131952830 = 2131952830;

    public static int STRING_2131952896 = 2131952896;

    public static int STRING_2131952964 = 2131952964;

    public static int STRING_2131953137 = 2131953137;

    public static int STRING_2131953251 = 2131953251;

    public static int STRING_2131953352 = 2131953352;

    public static int STRING_2131953425 = 2131953425;

    public static int STRING_2131953490 = 2131953490;

    public static int STRING_2131953564 = 2131953564;

    public static int STRING_2131953624 = 2131953624;

    public static int STRING_2131953732 = 2131953732;

    public static int STRING_2131953816 = 2131953816;

    public static int STRING_2131953907 = 2131953907;

    public static int STRING_2131953984 = 2131953984;

    public static int STRING_2131951706 = 2131951706;

    public static int STRING_2131951791 = 2131951791;

    public static int STRING_2131951872 = 2131951872;

    /**
     * 2131952027 is 25 above the 2131952002 in the same column of the group before, while earlier
     * steps in that column were only 1 or 2. Gaps in this run are uneven and carry no meaning this
     * class relies on.
     */
    public static int STRING_2131952027 = 2131952027;

    public static int STRING_2131952157 = 2131952157;

    public static int STRING_2131952218 = 2131952218;

    public static int STRING_2131952278 = 2131952278;

    public static int STRING_2131952343 = 2131952343;

    public static int STRING_2131952411 = 2131952411;

    public static int STRING_2131952500 = 2131952500;

    public static int STRING_2131952568 = 2131952568;

    public static int STRING_2131952633 = 2131952633;

    public static int STRING_2131952688 = 2131952688;

    public static int STRING_2131952747 = 2131952747;

    public static int STRING_2131952831 = 2131952831;

    public static int STRING_2131952897 = 2131952897;

    public static int STRING_2131952965 = 2131952965;

    public static int STRING_2131953138 = 2131953138;

    public static int STRING_2131953253 = 2131953253;

    public static int STRING_2131953353 = 2131953353;

    public static int STRING_2131953426 = 2131953426;

    public static int STRING_2131953491 = 2131953491;

    public static int STRING_2131953566 = 2131953566;

    public static int STRING_2131953625 = 2131953625;

    public static int STRING_2131953735 = 2131953735;

    public static int STRING_2131953817 = 2131953817;

    public static int STRING_2131953908 = 2131953908;

    public static int STRING_2131953985 = 2131953985;

    public static int STRING_2131951707 = 2131951707;

    public static int STRING_2131951792 = 2131951792;

    public static int STRING_2131951873 = 2131951873;

    public static int STRING_2131952030 = 2131952030;

    public static int STRING_2131952158 = 2131952158;

    public static int STRING_2131952219 = 2131952219;

    public static int STRING_2131952279 = 2131952279;

    public static int STRING_2131952344 = 2131952344;

    public static int STRING_2131952412 = 2131952412;

    public static int STRING_2131952501 = 2131952501;

    public static int STRING_2131952569 = 2131952569;

    public static int STRING_2131952634 = 2131952634;

    public static int STRING_2131952689 = 2131952689;

    public static int STRING_2131952749 = 2131952749;

    public static int STRING_2131952833 = 2131952833;

    public static int STRING_2131952898 = 2131952898;

    public static int STRING_2131952966 = 2131952966;

    public static int STRING_2131953143 = 2131953143;

    public static int STRING_2131953254 = 2131953254;

    public static int STRING_2131953354 = 2131953354;

    public static int STRING_2131953427 = 2131953427;

    public static int STRING_2131953493 = 2131953493;

    public static int STRING_2131953567 = 2131953567;

    public static int STRING_2131953626 = 2131953626;

    public static int STRING_2131953736 = 2131953736;

    public static int STRING_2131953818 = 2131953818;

    public static int STRING_2131953909 = 2131953909;

    public static int STRING_2131953987 = 2131953987;

    public static int STRING_2131951708 = 2131951708;

    public static int STRING_2131951794 = 2131951794;

    public static int STRING_2131951874 = 2131951874;

    public static int STRING_2131952033 = 2131952033;

    public static int STRING_2131952159 = 2131952159;

    public static int STRING_2131952221 = 2131952221;

    public static int STRING_2131952280 = 2131952280;

    public static int STRING_2131952345 = 2131952345;

    public static int STRING_2131952416 = 2131952416;

    public static int STRING_2131952502 = 2131952502;

    public static int STRING_2131952570 = 2131952570;

    public static int STRING_2131952635 = 2131952635;

    public static int STRING_2131952690 = 2131952690;

    public static int STRING_2131952750 = 2131952750;

    public static int STRING_2131952834 = 2131952834;

    public static int STRING_2131952899 = 2131952899;

    public static int STRING_2131952967 = 2131952967;

    public static int STRING_2131953144 = 2131953144;

    public static int STRING_2131953256 = 2131953256;

    public static int STRING_2131953355 = 2131953355;

    public static int STRING_2131953429 = 2131953429;

    public static int STRING_2131953495 = 2131953495;

    public static int STRING_2131953568 = 2131953568;

    public static int STRING_2131953629 = 2131953629;

    public static int STRING_2131953738 = 2131953738;

    public static int STRING_2131953819 = 2131953819;

    public static int STRING_2131953910 = 2131953910;

    public static int STRING_2131953990 = 2131953990;

    /**
     * Removing one numbered field changes no other field, because each initializer stands alone.
     * Any caller that names the removed field would stop compiling, which makes its users easy to
     * find.
     */
    public static int STRING_2131951710 = 2131951710;

    public static int STRING_2131951795 = 2131951795;

    public static int STRING_2131951875 = 2131951875;

    public static int STRING_2131952034 = 2131952034;

    public static int STRING_2131952160 = 2131952160;

    public static int STRING_2131952222 = 2131952222;

    public static int STRING_2131952281 = 2131952281;

    public static int STRING_2131952346 = 2131952346;

    public static int STRING_2131952418 = 2131952418;

    public static int STRING_2131952503 = 2131952503;

    public static int STRING_2131952572 = 2131952572;

    public static int STRING_2131952636 = 2131952636;

    public static int STRING_2131952691 = 2131952691;

    public static int STRING_2131952751 = 2131952751;

    public static int STRING_2131952835 = 2131952835;

    public static int STRING_2131952900 = 2131952900;

    public static int STRING_2131952971 = 2131952971;

    public static int STRING_2131953145 = 2131953145;

    public static int STRING_2131953259 = 2131953259;

    public static int STRING_2131953357 = 2131953357;

    public static int STRING_2131953430 = 2131953430;

    public static int STRING_2131953506 = 2131953506;

    public static int STRING_2131953569 = 2131953569;

    public static int STRING_2131953630 = 2131953630;

    public static int STRING_2131953739 = 2131953739;

    public static int STRING_2131953820 = 2131953820;

    public static int STRING_2131953911 = 2131953911;

    public static int STRING_2131953991 = 2131953991;

    public static int STRING_2131951711 = 2131951711;

    public static int STRING_2131951796 = 2131951796;

    public static int STRING_2131951877 = 2131951877;

    public static int STRING_2131952041 = 2131952041;

    public static int STRING_2131952161 = 2131952161;

    public static int STRING_2131952223 = 2131952223;

    public static int STRING_2131952283 = 2131952283;

    public static int STRING_2131952347 = 2131952347;

    public static int STRING_2131952420 = 2131952420;

    public static int STRING_2131952504 = 2131952504;

    public static int STRING_2131952573 = 2131952573;

    public static int STRING_2131952637 = 2131952637;

    public static int STRING_2131952692 = 2131952692;

    public static int STRING_2131952752 = 2131952752;

    public static int STRING_2131952836 = 2131952836;

    public static int STRING_2131952901 = 2131952901;

    public static int STRING_2131952972 = 2131952972;

    public static int STRING_2131953146 = 2131953146;

    public static int STRING_2131953260 = 2131953260;

    public static int STRING_2131953358 = 2131953358;

    public static int STRING_2131953431 = 2131953431;

    public static int STRING_2131953507 = 2131953507;

    public static int STRING_2131953570 = 2131953570;

    public static int STRING_2131953631 = 2131953631;

    public static int STRING_2131953741 = 2131953741;

    public static int STRING_2131953821 = 2131953821;

    public static int STRING_2131953912 = 2131953912;

    public static int STRING_2131953992 = 2131953992;

    public static int STRING_2131951713 = 2131951713;

    public static int STRING_2131951798 = 2131951798;

    public static int STRING_2131951878 = 2131951878;

    public static int STRING_2131952042 = 2131952042;

    public static int STRING_2131952162 = 2131952162;

    public static int STRING_2131952224 = 2131952224;

    public static int STRING_2131952284 = 2131952284;

    public static int STRING_2131952348 = 2131952348;

    public static int STRING_2131952421 = 2131952421;

    public static int STRING_2131952505 = 2131952505;

    public static int STRING_2131952574 = 2131952574;

    public static int STRING_2131952638 = 2131952638;

    public static int STRING_2131952693 = 2131952693;

    public static int STRING_2131952754 = 2131952754;

    public static int STRING_2131952837 = 2131952837;

    public static int STRING_2131952902 = 2131952902;

    public static int STRING_2131952974 = 2131952974;

    public static int STRING_2131953147 = 2131953147;

    public static int STRING_2131953262 = 2131953262;

    public static int STRING_2131953359 = 2131953359;

    public static int STRING_2131953432 = 2131953432;

    public static int STRING_2131953508 = 2131953508;

    public static int STRING_2131953571 = 2131953571;

    public static int STRING_2131953634 = 2131953634;

    public static int STRING_2131953742 = 2131953742;

    public static int STRING_2131953822 = 2131953822;

    public static int STRING_2131953913 = 2131953913;

    public static int STRING_2131953996 = 2131953996;

    public static int STRING_2131951714 = 2131951714;

    public static int STRING_2131951799 = 2131951799;

    public static int STRING_2131951879 = 2131951879;

    public static int STRING_2131952043 = 2131952043;

    public static int STRING_2131952163 = 2131952163;

    public static int STRING_2131952225 = 2131952225;

    public static int STRING_2131952285 = 2131952285;

    public static int STRING_2131952349 = 2131952349;

    public static int STRING_2131952422 = 2131952422;

    public static int STRING_2131952506 = 2131952506;

    public static int STRING_2131952575 = 2131952575;

    public static int STRING_2131952639 = 2131952639;

    public static int STRING_2131952694 = 2131952694;

    public static int STRING_2131952756 = 2131952756;

    public static int STRING_2131952838 = 2131952838;

    public static int STRING_2131952905 = 2131952905;

    public static int STRING_2131952975 = 2131952975;

    public static int STRING_2131953148 = 2131953148;

    public static int STRING_2131953264 = 2131953264;

    public static int STRING_2131953360 = 2131953360;

    public static int STRING_2131953435 = 2131953435;

    public static int STRING_2131953509 = 2131953509;

    public static int STRING_2131953572 = 2131953572;

    public static int STRING_2131953635 = 2131953635;

    public static int STRING_2131953743 = 2131953743;

    public static int STRING_2131953823 = 2131953823;

    public static int STRING_2131953914 = 2131953914;

    public static int STRING_2131951716 = 2131951716;

    public static int STRING_2131951800 = 2131951800;

    public static int STRING_2131951880 = 2131951880;

    /**
     * 2131952101 sits 58 above the 2131952043 in the same column of the group before.
     */
    public static int STRING_2131952101 = 2131952101;

    public static int STRING_2131952164 = 2131952164;

    public static int STRING_2131952226 = 2131952226;

    public static int STRING_2131952287 = 2131952287;

    public static int STRING_2131952351 = 2131952351;

    public static int STRING_2131952423 = 2131952423;

    public static int STRING_2131952507 = 2131952507;

    public static int STRING_2131952576 = 2131952576;

    public static int STRING_2131952640 = 2131952640;

    public static int STRING_2131952695 = 2131952695;

    public static int STRING_2131952757 = 2131952757;

    public static int STRING_2131952839 = 2131952839;

    public static int STRING_2131952907 = 2131952907;

    public static int STRING_2131952977 = 2131952977;

    public static int STRING_2131953159 = 2131953159;

    public static int STRING_2131953267 = 2131953267;

    public static int STRING_2131953361 = 2131953361;

    public static int STRING_2131953436 = 2131953436;

    public static int STRING_2131953510 = 2131953510;

    public static int STRING_2131953573 = 2131953573;

    public static int STRING_2131953636 = 2131953636;

    public static int STRING_2131953744 = 2131953744;

    public static int STRING_2131953824 = 2131953824;

    public static int STRING_2131953915 = 2131953915;

    public static int STRING_2131951718 = 2131951718;

    public static int STRING_2131951801 = 2131951801;

    public static int STRING_2131951883 = 2131951883;

    public static int STRING_2131952103 = 2131952103;

    public static int STRING_2131952165 = 2131952165;

    public static int STRING_2131952227 = 2131952227;

    public static int STRING_2131952289 = 2131952289;

    public static int STRING_2131952352 = 2131952352;

    public static int STRING_2131952425 = 2131952425;

    public static int STRING_2131952508 = 2131952508;

    public static int STRING_2131952577 = 2131952577;

    public static int STRING_2131952641 = 2131952641;

    public static int STRING_2131952696 = 2131952696;

    public static int STRING_2131952758 = 2131952758;

    public static int STRING_2131952842 = 2131952842;

    public static int STRING_2131952910 = 2131952910;

    public static int STRING_2131952978 = 2131952978;

    public static int STRING_2131953170 = 2131953170;

    public static int STRING_2131953268 = 2131953268;

    public static int STRING_2131953362 = 2131953362;

    public static int STRING_2131953437 = 2131953437;

    public static int STRING_2131953511 = 2131953511;

    public static int STRING_2131953574 = 2131953574;

    public static int STRING_2131953644 = 2131953644;

    public static int STRING_2131953745 = 2131953745;

    public static int STRING_2131953830 = 2131953830;

    public static int STRING_2131953921 = 2131953921;

    public static int STRING_2131951720 = 2131951720;

    public static int STRING_2131951803 = 2131951803;

    public static int STRING_2131951887 = 2131951887;

    public static int STRING_2131952106 = 2131952106;

    public static int STRING_2131952166 = 2131952166;

    public static int STRING_2131952228 = 2131952228;

    public static int STRING_2131952290 = 2131952290;

    public static int STRING_2131952353 = 2131952353;

    public static int STRING_2131952427 = 2131952427;

    public static int STRING_2131952509 = 2131952509;

    public static int STRING_2131952579 = 2131952579;

    public static int STRING_2131952642 = 2131952642;

    public static int STRING_2131952697 = 2131952697;

    public static int STRING_2131952759 = 2131952759;

    public static int STRING_2131952843 = 2131952843;

    public static int STRING_2131952911 = 2131952911;

    public static int STRING_2131952979 = 2131952979;

    public static int STRING_2131953171 = 2131953171;

    public static int STRING_2131953269 = 2131953269;

    public static int STRING_2131953363 = 2131953363;

    public static int STRING_2131953438 = 2131953438;

    public static int STRING_2131953512 = 2131953512;

    public static int STRING_2131953575 = 2131953575;

    public static int STRING_2131953645 = 2131953645;

    public static int STRING_2131953747 = 2131953747;

    public static int STRING_2131953837 = 2131953837;

    public static int STRING_2131953922 = 2131953922;

    public static int STRING_2131951721 = 2131951721;

    public static int STRING_2131951804 = 2131951804;

    public static int STRING_2131951888 = 2131951888;

    public static int STRING_2131952107 = 2131952107;

    public static int STRING_2131952167 = 2131952167;

    public static int STRING_2131952231 = 2131952231;

    public static int STRING_2131952291 = 2131952291;

    public static int STRING_2131952354 = 2131952354;

    public static int STRING_2131952429 = 2131952429;

    public static int STRING_2131952510 = 2131952510;

    public static int STRING_2131952580 = 2131952580;

    public static int STRING_2131952643 = 2131952643;

    public static int STRING_2131952698 = 2131952698;

    public static int STRING_2131952760 = 2131952760;

    public static int STRING_2131952844 = 2131952844;

    public static int STRING_2131952912 = 2131952912;

    public static int STRING_2131952981 = 2131952981;

    public static int STRING_2131953177 = 2131953177;

    public static int STRING_2131953270 = 2131953270;

    public static int STRING_2131953364 = 2131953364;

    public static int STRING_2131953439 = 2131953439;

    public static int STRING_2131953514 = 2131953514;

    public static int STRING_2131953576 = 2131953576;

    public static int STRING_2131953646 = 2131953646;

    public static int STRING_2131953748 = 2131953748;

    public static int STRING_2131953838 = 2131953838;

    public static int STRING_2131953923 = 2131953923;

    /**
     * 2131951643 is 42 below the 2131951685 at the top of the class. The first field in file order
     * is therefore not the smallest value either.
     */
    public static int STRING_2131951643 = 2131951643;

    public static int STRING_2131951722 = 2131951722;

    public static int STRING_2131951806 = 2131951806;

    public static int STRING_2131951890 = 2131951890;

    public static int STRING_2131952109 = 2131952109;

    public static int STRING_2131952168 = 2131952168;

    public static int STRING_2131952233 = 2131952233;

    public static int STRING_2131952292 = 2131952292;

    public static int STRING_2131952355 = 2131952355;

    public static int STRING_2131952430 = 2131952430;

    public static int STRING_2131952511 = 2131952511;

    public static int STRING_2131952581 = 2131952581;

    public static int STRING_2131952644 = 2131952644;

    public static int STRING_2131952699 = 2131952699;

    public static int STRING_2131952761 = 2131952761;

    public static int STRING_2131952845 = 2131952845;

    public static int STRING_2131952913 = 2131952913;

    public static int STRING_2131952982 = 2131952982;

    public static int STRING_2131953193 = 2131953193;

    public static int STRING_2131953271 = 2131953271;

    public static int STRING_2131953366 = 2131953366;

    public static int STRING_2131953440 = 2131953440;

    public static int STRING_2131953515 = 2131953515;

    public static int STRING_2131953577 = 2131953577;

    public static int STRING_2131953647 = 2131953647;

    public static int STRING_2131953749 = 2131953749;

    public static int STRING_2131953839 = 2131953839;

    public static int STRING_2131953924 = 2131953924;

    public static int STRING_2131951644 = 2131951644;

    public static int STRING_2131951728 = 2131951728;

    public static int STRING_2131951808 = 2131951808;

    public static int STRING_2131951891 = 2131951891;

    public static int STRING_2131952110 = 2131952110;

    public static int STRING_2131952169 = 2131952169;

    public static int STRING_2131952234 = 2131952234;

    public static int STRING_2131952295 = 2131952295;

    public static int STRING_2131952357 = 2131952357;

    public static int STRING_2131952434 = 2131952434;

    public static int STRING_2131952513 = 2131952513;

    public static int STRING_2131952583 = 2131952583;

    public static int STRING_2131952645 = 2131952645;

    public static int STRING_2131952700 = 2131952700;

    public static int STRING_2131952762 = 2131952762;

    public static int STRING_2131952846 = 2131952846;

    public static int STRING_2131952915 = 2131952915;

    public static int STRING_2131952983 = 2131952983;

    public static int STRING_2131953194 = 2131953194;

    public static int STRING_2131953272 = 2131953272;

    public static int STRING_2131953367 = 2131953367;

    public static int STRING_2131953441 = 2131953441;

    public static int STRING_2131953516 = 2131953516;

    public static int STRING_2131953578 = 2131953578;

    public static int STRING_2131953648 = 2131953648;

    public static int STRING_2131953750 = 2131953750;

    public static int STRING_2131953840 = 2131953840;

    public static int STRING_2131953925 = 2131953925;

    public static int STRING_2131951645 = 2131951645;

    public static int STRING_2131951731 = 2131951731;

    public static int STRING_2131951810 = 2131951810;

    public static int STRING_2131951892 = 2131951892;

    public static int STRING_2131952111 = 2131952111;

    public static int STRING_2131952170 = 2131952170;

    public static int STRING_2131952235 = 2131952235;

    public static int STRING_2131952296 = 2131952296;

    public static int STRING_2131952360 = 2131952360;

    public static int STRING_2131952436 = 2131952436;

    public static int STRING_2131952514 = 2131952514;

    public static int STRING_2131952584 = 2131952584;

    public static int STRING_2131952646 = 2131952646;

    public static int STRING_2131952701 = 2131952701;

    public static int STRING_2131952763 = 2131952763;

    public static int STRING_2131952847 = 2131952847;

    public static int STRING_2131952916 = 2131952916;

    public static int STRING_2131952984 = 2131952984;

    public static int STRING_2131953195 = 2131953195;

    public static int STRING_2131953274 = 2131953274;

    public static int STRING_2131953369 = 2131953369;

    public static int STRING_2131953442 = 2131953442;

    public static int STRING_2131953518 = 2131953518;

    public static int STRING_2131953579 = 2131953579;

    public static int STRING_2131953650 = 2131953650;

    public static int STRING_2131953751 = 2131953751;

    public static int STRING_2131953842 = 2131953842;

    public static int STRING_2131953926 = 2131953926;

    public static int STRING_2131951646 = 2131951646;

    public static int STRING_2131951732 = 2131951732;

    public static int STRING_2131951812 = 2131951812;

    public static int STRING_2131951893 = 2131951893;

    public static int STRING_2131952112 = 2131952112;

    public static int STRING_2131952172 = 2131952172;

    public static int STRING_2131952236 = 2131952236;

    public static int STRING_2131952297 = 2131952297;

    public static int STRING_2131952361 = 2131952361;

    public static int STRING_2131952440 = 2131952440;

    public static int STRING_2131952515 = 2131952515;

    public static int STRING_2131952585 = 2131952585;

    public static int STRING_2131952648 = 2131952648;

    public static int STRING_2131952702 = 2131952702;

    public static int STRING_2131952764 = 2131952764;

    public static int STRING_2131952848 = 2131952848;

    public static int STRING_2131952917 = 2131952917;

    public static int STRING_2131952987 = 2131952987;

    public static int STRING_2131953198 = 2131953198;

    public static int STRING_2131953280 = 2131953280;

    public static int STRING_2131953371 = 2131953371;

    public static int STRING_2131953443 = 2131953443;

    public static int STRING_2131953520 = 2131953520;

    public static int STRING_2131953580 = 2131953580;

    public static int STRING_2131953651 = 2131953651;

    /**
     * Two fields of the same group can differ a lot: 2131953843 here is 192 above the 2131953651
     * just before it.
     */
    public static int STRING_2131953843 = 2131953843;

    public static int STRING_2131953927 = 2131953927;

    public static int STRING_2131951648 = 2131951648;

    public static int STRING_2131951733 = 2131951733;

    public static int STRING_2131951814 = 2131951814;

    public static int STRING_2131951895 = 2131951895;

    public static int STRING_2131952113 = 2131952113;

    public static int STRING_2131952173 = 2131952173;

    public static int STRING_2131952237 = 2131952237;

    public static int STRING_2131952298 = 2131952298;

    public static int STRING_2131952362 = 2131952362;

    public static int STRING_2131952441 = 2131952441;

    public static int STRING_2131952516 = 2131952516;

    public static int STRING_2131952586 = 2131952586;

    public static int STRING_2131952650 = 2131952650;

    public static int STRING_2131952703 = 2131952703;

    public static int STRING_2131952765 = 2131952765;

    public static int STRING_2131952849 = 2131952849;

    public static int STRING_2131952918 = 2131952918;

    public static int STRING_2131952996 = 2131952996;

    public static int STRING_2131953199 = 2131953199;

    public static int STRING_2131953282 = 2131953282;

    public static int STRING_2131953374 = 2131953374;

    public static int STRING_2131953444 = 2131953444;

    public static int STRING_2131953523 = 2131953523;

    public static int STRING_2131953581 = 2131953581;

    public static int STRING_2131953652 = 2131953652;

    public static int STRING_2131953752 = 2131953752;

    public static int STRING_2131953844 = 2131953844;

    public static int STRING_2131953928 = 2131953928;

    public static int STRING_2131951650 = 2131951650;

    public static int STRING_2131951738 = 2131951738;

    public static int STRING_2131951815 = 2131951815;

    public static int STRING_2131951896 = 2131951896;

    public static int STRING_2131952114 = 2131952114;

    public static int STRING_2131952174 = 2131952174;

    public static int STRING_2131952239 = 2131952239;

    public static int STRING_2131952299 = 2131952299;

    public static int STRING_2131952363 = 2131952363;

    public static int STRING_2131952444 = 2131952444;

    public static int STRING_2131952519 = 2131952519;

    public static int STRING_2131952587 = 2131952587;

    public static int STRING_2131952651 = 2131952651;

    public static int STRING_2131952704 = 2131952704;

    public static int STRING_2131952766 = 2131952766;

    public static int STRING_2131952850 = 2131952850;

    public static int STRING_2131952919 = 2131952919;

    public static int STRING_2131952998 = 2131952998;

    public static int STRING_2131953200 = 2131953200;

    public static int STRING_2131953283 = 2131953283;

    public static int STRING_2131953375 = 2131953375;

    public static int STRING_2131953446 = 2131953446;

    public static int STRING_2131953524 = 2131953524;

    public static int STRING_2131953582 = 2131953582;

    public static int STRING_2131953653 = 2131953653;

    public static int STRING_2131953753 = 2131953753;

    public static int STRING_2131953846 = 2131953846;

    public static int STRING_2131953929 = 2131953929;

    public static int STRING_2131951653 = 2131951653;

    public static int STRING_2131951740 = 2131951740;

    public static int STRING_2131951816 = 2131951816;

    public static int STRING_2131951898 = 2131951898;

    public static int STRING_2131952118 = 2131952118;

    public static int STRING_2131952175 = 2131952175;

    public static int STRING_2131952240 = 2131952240;

    public static int STRING_2131952302 = 2131952302;

    public static int STRING_2131952364 = 2131952364;

    public static int STRING_2131952445 = 2131952445;

    public static int STRING_2131952520 = 2131952520;

    public static int STRING_2131952588 = 2131952588;

    public static int STRING_2131952653 = 2131952653;

    public static int STRING_2131952705 = 2131952705;

    public static int STRING_2131952767 = 2131952767;

    public static int STRING_2131952852 = 2131952852;

    public static int STRING_2131952920 = 2131952920;

    public static int STRING_2131953000 = 2131953000;

    public static int STRING_2131953201 = 2131953201;

    public static int STRING_2131953284 = 2131953284;

    public static int STRING_2131953377 = 2131953377;

    public static int STRING_2131953447 = 2131953447;

    public static int STRING_2131953525 = 2131953525;

    public static int STRING_2131953583 = 2131953583;

    public static int STRING_2131953654 = 2131953654;

    public static int STRING_2131953754 = 2131953754;

    public static int STRING_2131953847 = 2131953847;

    public static int STRING_2131953930 = 2131953930;

    public static int STRING_2131951654 = 2131951654;

    public static int STRING_2131951742 = 2131951742;

    public static int STRING_2131951819 = 2131951819;

    public static int STRING_2131951899 = 2131951899;

    public static int STRING_2131952119 = 2131952119;

    public static int STRING_2131952176 = 2131952176;

    public static int STRING_2131952241 = 2131952241;

    public static int STRING_2131952303 = 2131952303;

    public static int STRING_2131952365 = 2131952365;

    public static int STRING_2131952446 = 2131952446;

    public static int STRING_2131952521 = 2131952521;

    public static int STRING_2131952589 = 2131952589;

    public static int STRING_2131952654 = 2131952654;

    public static int STRING_2131952706 = 2131952706;

    public static int STRING_2131952773 = 2131952773;

    public static int STRING_2131952853 = 2131952853;

    public static int STRING_2131952924 = 2131952924;

    public static int STRING_2131953001 = 2131953001;

    public static int STRING_2131953202 = 2131953202;

    public static int STRING_2131953285 = 2131953285;

    public static int STRING_2131953379 = 2131953379;

    public static int STRING_2131953448 = 2131953448;

    public static int STRING_2131953526 = 2131953526;

    public static int STRING_2131953584 = 2131953584;

    public static int STRING_2131953655 = 2131953655;

    public static int STRING_2131953755 = 2131953755;

    public static int STRING_2131953850 = 2131953850;

    public static int STRING_2131953931 = 2131953931;

    public static int STRING_2131951655 = 2131951655;

    public static int STRING_2131951743 = 2131951743;

    public static int STRING_2131951821 = 2131951821;

    public static int STRING_2131951900 = 2131951900;

    public static int STRING_2131952120 = 2131952120;

    public static int STRING_2131952177 = 2131952177;

    public static int STRING_2131952242 = 2131952242;

    public static int STRING_2131952304 = 2131952304;

    public static int STRING_2131952366 = 2131952366;

    public static int STRING_2131952447 = 2131952447;

    public static int STRING_2131952528 = 2131952528;

    public static int STRING_2131952590 = 2131952590;

    public static int STRING_2131952655 = 2131952655;

    public static int STRING_2131952707 = 2131952707;

    public static int STRING_2131952774 = 2131952774;

    public static int STRING_2131952854 = 2131952854;

    public static int STRING_2131952926 = 2131952926;

    public static int STRING_2131953002 = 2131953002;

    public static int STRING_2131953204 = 2131953204;

    public static int STRING_2131953286 = 2131953286;

    public static int STRING_2131953380 = 2131953380;

    public static int STRING_2131953449 = 2131953449;

    public static int STRING_2131953527 = 2131953527;

    public static int STRING_2131953585 = 2131953585;

    public static int STRING_2131953656 = 2131953656;

    public static int STRING_2131953756 = 2131953756;

    public static int STRING_2131953851 = 2131953851;

    public static int STRING_2131953932 = 2131953932;

    public static int STRING_2131951656 = 2131951656;

    public static int STRING_2131951744 = 2131951744;

    public static int STRING_2131951822 = 2131951822;

    public static int STRING_2131951902 = 2131951902;

    public static int STRING_2131952121 = 2131952121;

    public static int STRING_2131952178 = 2131952178;

    public static int STRING_2131952243 = 2131952243;

    public static int STRING_2131952306 = 2131952306;

    public static int STRING_2131952368 = 2131952368;

    public static int STRING_2131952448 = 2131952448;

    public static int STRING_2131952529 = 2131952529;

    public static int STRING_2131952593 = 2131952593;

    public static int STRING_2131952656 = 2131952656;

    public static int STRING_2131952708 = 2131952708;

    public static int STRING_2131952775 = 2131952775;

    public static int STRING_2131952856 = 2131952856;

    public static int STRING_2131952927 = 2131952927;

    public static int STRING_2131953003 = 2131953003;

    public static int STRING_2131953205 = 2131953205;

    public static int STRING_2131953287 = 2131953287;

    public static int STRING_2131953382 = 2131953382;

    public static int STRING_2131953450 = 2131953450;

    public static int STRING_2131953528 = 2131953528;

    public static int STRING_2131953586 = 2131953586;

    public static int STRING_2131953657 = 2131953657;

    public static int STRING_2131953758 = 2131953758;

    public static int STRING_2131953853 = 2131953853;

    public static int STRING_2131953933 = 2131953933;

    public static int STRING_2131951657 = 2131951657;

    public static int STRING_2131951745 = 2131951745;

    public static int STRING_2131951825 = 2131951825;

    public static int STRING_2131951903 = 2131951903;

    public static int STRING_2131952122 = 2131952122;

    public static int STRING_2131952179 = 2131952179;

    public static int STRING_2131952244 = 2131952244;

    public static int STRING_2131952307 = 2131952307;

    public static int STRING_2131952369 = 2131952369;

    public static int STRING_2131952449 = 2131952449;

    public static int STRING_2131952530 = 2131952530;

    public static int STRING_2131952594 = 2131952594;

    public static int STRING_2131952657 = 2131952657;

    public static int STRING_2131952709 = 2131952709;

    public static int STRING_2131952776 = 2131952776;

    public static int STRING_2131952859 = 2131952859;

    public static int STRING_2131952928 = 2131952928;

    public static int STRING_2131953005 = 2131953005;

    public static int STRING_2131953206 = 2131953206;

    public static int STRING_2131953291 = 2131953291;

    public static int STRING_2131953383 = 2131953383;

    public static int STRING_2131953451 = 2131953451;

    public static int STRING_2131953530 = 2131953530;

    public static int STRING_2131953587 = 2131953587;

    public static int STRING_2131953658 = 2131953658;

    public static int STRING_2131953760 = 2131953760;

    public static int STRING_2131953854 = 2131953854;

    public static int STRING_2131953934 = 2131953934;

    /**
     * Like every field in this class, this int holds an id, not text. Showing the string it names
     * takes a lookup elsewhere, and this class provides none.
     */
    public static int STRING_2131951658 = 2131951658;

    public static int STRING_2131951747 = 2131951747;

    public static int STRING_2131951826 = 2131951826;

    public static int STRING_2131951905 = 2131951905;

    public static int STRING_2131952123 = 2131952123;

    public static int STRING_2131952180 = 2131952180;

    public static int STRING_2131952245 = 2131952245;

    public static int STRING_2131952308 = 2131952308;

    public static int STRING_2131952370 = 2131952370;

    public static int STRING_2131952450 = 2131952450;

    public static int STRING_2131952531 = 2131952531;

    public static int STRING_2131952595 = 2131952595;

    public static int STRING_2131952658 = 2131952658;

    public static int STRING_2131952710 = 2131952710;

    public static int STRING_2131952777 = 2131952777;

    public static int STRING_2131952860 = 2131952860;

    public static int STRING_2131952929 = 2131952929;

    public static int STRING_2131953006 = 2131953006;

    public static int STRING_2131953207 = 2131953207;

    public static int STRING_2131953294 = 2131953294;

    public static int STRING_2131953384 = 2131953384;

    public static int STRING_2131953452 = 2131953452;

    public static int STRING_2131953531 = 2131953531;

    public static int STRING_2131953588 = 2131953588;

    public static int STRING_2131953659 = 2131953659;

    public static int STRING_2131953761 = 2131953761;

    public static int STRING_2131953856 = 2131953856;

    public static int STRING_2131953935 = 2131953935;

    public static int STRING_2131951659 = 2131951659;

    public static int STRING_2131951748 = 2131951748;

    public static int STRING_2131951827 = 2131951827;

    public static int STRING_2131951906 = 2131951906;

    public static int STRING_2131952124 = 2131952124;

    public static int STRING_2131952182 = 2131952182;

    public static int STRING_2131952246 = 2131952246;

    public static int STRING_2131952309 = 2131952309;

    public static int STRING_2131952371 = 2131952371;

    public static int STRING_2131952455 = 2131952455;

    public static int STRING_2131952533 = 2131952533;

    public static int STRING_2131952596 = 2131952596;

    public static int STRING_2131952659 = 2131952659;

    public static int STRING_2131952711 = 2131952711;

    public static int STRING_2131952778 = 2131952778;

    public static int STRING_2131952861 = 2131952861;

    public static int STRING_2131952930 = 2131952930;

    public static int STRING_2131953007 = 2131953007;

    public static int STRING_2131953209 = 2131953209;

    public static int STRING_2131953296 = 2131953296;

    public static int STRING_2131953385 = 2131953385;

    public static int STRING_2131953453 = 2131953453;

    public static int STRING_2131953532 = 2131953532;

    public static int STRING_2131953589 = 2131953589;

    public static int STRING_2131953664 = 2131953664;

    public static int STRING_2131953762 = 2131953762;

    public static int STRING_2131953857 = 2131953857;

    public static int STRING_2131953936 = 2131953936;

    public static int STRING_2131951664 = 2131951664;

    public static int STRING_2131951749 = 2131951749;

    public static int STRING_2131951829 = 2131951829;

    public static int STRING_2131951907 = 2131951907;

    public static int STRING_2131952125 = 2131952125;

    public static int STRING_2131952183 = 2131952183;

    public static int STRING_2131952247 = 2131952247;

    public static int STRING_2131952310 = 2131952310;

    public static int STRING_2131952373 = 2131952373;

    public static int STRING_2131952461 = 2131952461;

    public static int STRING_2131952534 = 2131952534;

    public static int STRING_2131952597 = 2131952597;

    public static int STRING_2131952660 = 2131952660;

    public static int STRING_2131952712 = 2131952712;

    public static int STRING_2131952779 = 2131952779;

    public static int STRING_2131952862 = 2131952862;

    public static int STRING_2131952931 = 2131952931;

    public static int STRING_2131953008 = 2131953008;

    public static int STRING_2131953212 = 2131953212;

    public static int STRING_2131953300 = 2131953300;

    public static int STRING_2131953386 = 2131953386;

    public static int STRING_2131953454 = 2131953454;

    public static int STRING_2131953535 = 2131953535;

    public static int STRING_2131953590 = 2131953590;

    public static int STRING_2131953666 = 2131953666;

    public static int STRING_2131953765 = 2131953765;

    public static int STRING_2131953858 = 2131953858;

    public static int STRING_2131953937 = 2131953937;

    public static int STRING_2131951665 = 2131951665;

    public static int STRING_2131951750 = 2131951750;

    public static int STRING_2131951831 = 2131951831;

    public static int STRING_2131951909 = 2131951909;

    public static int STRING_2131952126 = 2131952126;

    public static int STRING_2131952184 = 2131952184;

    public static int STRING_2131952248 = 2131952248;

    public static int STRING_2131952311 = 2131952311;

    public static int STRING_2131952374 = 2131952374;

    public static int STRING_2131952462 = 2131952462;

    public static int STRING_2131952535 = 2131952535;

    public static int STRING_2131952598 = 2131952598;

    public static int STRING_2131952661 = 2131952661;

    public static int STRING_2131952713 = 2131952713;

    public static int STRING_2131952780 = 2131952780;

    public static int STRING_2131952863 = 2131952863;

    public static int STRING_2131952932 = 2131952932;

    public static int STRING_2131953009 = 2131953009;

    public static int STRING_2131953213 = 2131953213;

    public static int STRING_2131953301 = 2131953301;

    public static int STRING_2131953389 = 2131953389;

    public static int STRING_2131953455 = 2131953455;

    public static int STRING_2131953536 = 2131953536;

    public static int STRING_2131953591 = 2131953591;

    public static int STRING_2131953668 = 2131953668;

    public static int STRING_2131953766 = 2131953766;

    public static int STRING_2131953861 = 2131953861;

    public static int STRING_2131953938 = 2131953938;

    public static int STRING_2131951666 = 2131951666;

    public static int STRING_2131951754 = 2131951754;

    public static int STRING_2131951832 = 2131951832;

    public static int STRING_2131951910 = 2131951910;

    public static int STRING_2131952127 = 2131952127;

    public static int STRING_2131952185 = 2131952185;

    public static int STRING_2131952249 = 2131952249;

    public static int STRING_2131952312 = 2131952312;

    public static int STRING_2131952375 = 2131952375;

    public static int STRING_2131952463 = 2131952463;

    public static int STRING_2131952536 = 2131952536;

    public static int STRING_2131952599 = 2131952599;

    public static int STRING_2131952662 = 2131952662;

    public static int STRING_2131952714 = 2131952714;

    public static int STRING_2131952782 = 2131952782;

    public static int STRING_2131952865 = 2131952865;

    public static int STRING_2131952934 = 2131952934;

    public static int STRING_2131953010 = 2131953010;

    public static int STRING_2131953216 = 2131953216;

    public static int STRING_2131953302 = 2131953302;

    public static int STRING_2131953391 = 2131953391;

    public static int STRING_2131953456 = 2131953456;

    public static int STRING_2131953538 = 2131953538;

    public static int STRING_2131953592 = 2131953592;

    public static int STRING_2131953669 = 2131953669;

    public static int STRING_2131953767 = 2131953767;

    /**
     * 2131953870 is 9 above the 2131953861 in the same column of the group before. Steps that
     * small sit in this run next to jumps of hundreds.
     */
    public static int STRING_2131953870 = 2131953870;

    public static int STRING_2131953939 = 2131953939;

    public static int STRING_2131951668 = 2131951668;

    public static int STRING_2131951755 = 2131951755;

    public static int STRING_2131951834 = 2131951834;

    public static int STRING_2131951911 = 2131951911;

    public static int STRING_2131952128 = 2131952128;

    public static int STRING_2131952186 = 2131952186;

    public static int STRING_2131952250 = 2131952250;

    public static int STRING_2131952313 = 2131952313;

    public static int STRING_2131952376 = 2131952376;

    public static int STRING_2131952464 = 2131952464;

    public static int STRING_2131952538 = 2131952538;

    public static int STRING_2131952600 = 2131952600;

    public static int STRING_2131952663 = 2131952663;

    public static int STRING_2131952715 = 2131952715;

    public static int STRING_2131952783 = 2131952783;

    public static int STRING_2131952866 = 2131952866;

    public static int STRING_2131952935 = 2131952935;

    public static int STRING_2131953012 = 2131953012;

    public static int STRING_2131953217 = 2131953217;

    public static int STRING_2131953303 = 2131953303;

    public static int STRING_2131953393 = 2131953393;

    public static int STRING_2131953458 = 2131953458;

    public static int STRING_2131953539 = 2131953539;

    public static int STRING_2131953593 = 2131953593;

    public static int STRING_2131953670 = 2131953670;

    public static int STRING_2131953768 = 2131953768;

    public static int STRING_2131953873 = 2131953873;

    public static int STRING_2131953940 = 2131953940;

    public static int STRING_2131951669 = 2131951669;

    public static int STRING_2131951757 = 2131951757;

    public static int STRING_2131951835 = 2131951835;

    public static int STRING_2131951912 = 2131951912;

    public static int STRING_2131952129 = 2131952129;

    public static int STRING_2131952187 = 2131952187;

    public static int STRING_2131952251 = 2131952251;

    public static int STRING_2131952314 = 2131952314;

    public static int STRING_2131952377 = 2131952377;

    public static int STRING_2131952465 = 2131952465;

    public static int STRING_2131952539 = 2131952539;

    public static int STRING_2131952601 = 2131952601;

    public static int STRING_2131952664 = 2131952664;

    public static int STRING_2131952716 = 2131952716;

    public static int STRING_2131952786 = 2131952786;

    public static int STRING_2131952868 = 2131952868;

    public static int STRING_2131952937 = 2131952937;

    public static int STRING_2131953013 = 2131953013;

    public static int STRING_2131953218 = 2131953218;

    public static int STRING_2131953304 = 2131953304;

    public static int STRING_2131953394 = 2131953394;

    public static int STRING_2131953459 = 2131953459;

    public static int STRING_2131953540 = 2131953540;

    public static int STRING_2131953594 = 2131953594;

    public static int STRING_2131953671 = 2131953671;

    public static int STRING_2131953770 = 2131953770;

    public static int STRING_2131953874 = 2131953874;

    public static int STRING_2131953941 = 2131953941;

    public static int STRING_2131951671 = 2131951671;

    public static int STRING_2131951758 = 2131951758;

    public static int STRING_2131951836 = 2131951836;

    public static int STRING_2131951917 = 2131951917;

    public static int STRING_2131952130 = 2131952130;

    public static int STRING_2131952188 = 2131952188;

    public static int STRING_2131952252 = 2131952252;

    public static int STRING_2131952315 = 2131952315;

    public static int STRING_2131952378 = 2131952378;

    public static int STRING_2131952466 = 2131952466;

    public static int STRING_2131952540 = 2131952540;

    public static int STRING_2131952604 = 2131952604;

    public static int STRING_2131952665 = 2131952665;

    public static int STRING_2131952717 = 2131952717;

    public static int STRING_2131952787 = 2131952787;

    public static int STRING_2131952869 = 2131952869;

    public static int STRING_2131952938 = 2131952938;

    public static int STRING_2131953014 = 2131953014;

    public static int STRING_2131953219 = 2131953219;

    public static int STRING_2131953305 = 2131953305;

    public static int STRING_2131953395 = 2131953395;

    public static int STRING_2131953460 = 2131953460;

    public static int STRING_2131953541 = 2131953541;

    public static int STRING_2131953595 = 2131953595;

    public static int STRING_2131953674 = 2131953674;

    public static int STRING_2131953771 = 2131953771;

    public static int STRING_2131953875 = 2131953875;

    public static int STRING_2131953942 = 2131953942;

    public static int STRING_2131951675 = 2131951675;

    public static int STRING_2131951759 = 2131951759;

    public static int STRING_2131951839 = 2131951839;

    public static int STRING_2131951918 = 2131951918;

    public static int STRING_2131952131 = 2131952131;

    public static int STRING_2131952189 = 2131952189;

    public static int STRING_2131952253 = 2131952253;

    public static int STRING_2131952316 = 2131952316;

    public static int STRING_2131952379 = 2131952379;

    public static int STRING_2131952467 = 2131952467;

    public static int STRING_2131952541 = 2131952541;

    public static int STRING_2131952606 = 2131952606;

    public static int STRING_2131952666 = 2131952666;

    public static int STRING_2131952718 = 2131952718;

    public static int STRING_2131952789 = 2131952789;

    public static int STRING_2131952875 = 2131952875;

    public static int STRING_2131952939 = 2131952939;

    public static int STRING_2131953015 = 2131953015;

    public static int STRING_2131953222 = 2131953222;

    public static int STRING_2131953306 = 2131953306;

    public static int STRING_2131953397 = 2131953397;

    public static int STRING_2131953461 = 2131953461;

    public static int STRING_2131953542 = 2131953542;

    public static int STRING_2131953596 = 2131953596;

    public static int STRING_2131953675 = 2131953675;

    public static int STRING_2131953773 = 2131953773;

    public static int STRING_2131953877 = 2131953877;

    public static int STRING_2131953943 = 2131953943;

    public static int STRING_2131951677 = 2131951677;

    public static int STRING_2131951761 = 2131951761;

    public static int STRING_2131951841 = 2131951841;

    public static int STRING_2131951919 = 2131951919;

    public static int STRING_2131952132 = 2131952132;

    public static int STRING_2131952194 = 2131952194;

    public static int STRING_2131952254 = 2131952254;

    public static int STRING_2131952317 = 2131952317;

    public static int STRING_2131952380 = 2131952380;

    public static int STRING_2131952468 = 2131952468;

    public static int STRING_2131952542 = 2131952542;

    public static int STRING_2131952610 = 2131952610;

    public static int STRING_2131952667 = 2131952667;

    public static int STRING_2131952719 = 2131952719;

    public static int STRING_2131952790 = 2131952790;

    public static int STRING_2131952876 = 2131952876;

    public static int STRING_2131952940 = 2131952940;

    public static int STRING_2131953017 = 2131953017;

    public static int STRING_2131953223 = 2131953223;

    public static int STRING_2131953307 = 2131953307;

    public static int STRING_2131953398 = 2131953398;

    public static int STRING_2131953462 = 2131953462;

    public static int STRING_2131953543 = 2131953543;

    public static int STRING_2131953597 = 2131953597;

    public static int STRING_2131953676 = 2131953676;

    public static int STRING_2131953777 = 2131953777;

    public static int STRING_2131953878 = 2131953878;

    public static int STRING_2131953944 = 2131953944;

    public static int STRING_2131951678 = 2131951678;

    public static int STRING_2131951762 = 2131951762;

    public static int STRING_2131951842 = 2131951842;

    public static int STRING_2131951938 = 2131951938;

    public static int STRING_2131952133 = 2131952133;

    public static int STRING_2131952196 = 2131952196;

    public static int STRING_2131952255 = 2131952255;

    public static int STRING_2131952318 = 2131952318;

    public static int STRING_2131952381 = 2131952381;

    public static int STRING_2131952469 = 2131952469;

    public static int STRING_2131952543 = 2131952543;

    public static int STRING_2131952611 = 2131952611;

    public static int STRING_2131952668 = 2131952668;

    public static int STRING_2131952720 = 2131952720;

    public static int STRING_2131952791 = 2131952791;

    public static int STRING_2131952877 = 2131952877;

    public static int STRING_2131952941 = 2131952941;

    public static int STRING_2131953018 = 2131953018;

    public static int STRING_2131953225 = 2131953225;

    public static int STRING_2131953308 = 2131953308;

    public static int STRING_2131953399 = 2131953399;

    public static int STRING_2131953463 = 2131953463;

    public static int STRING_2131953544 = 2131953544;

    public static int STRING_2131953598 = 2131953598;

    public static int STRING_2131953678 = 2131953678;

    public static int STRING_2131953780 = 2131953780;

    public static int STRING_2131953879 = 2131953879;

    public static int STRING_2131953947 = 2131953947;

    public static int STRING_2131951679 = 2131951679;

    public static int STRING_2131951763 = 2131951763;

    public static int STRING_2131951845 = 2131951845;

    public static int STRING_2131951939 = 2131951939;

    public static int STRING_2131952134 = 2131952134;

    public static int STRING_2131952197 = 2131952197;

    public static int STRING_2131952256 = 2131952256;

    public static int STRING_2131952319 = 2131952319;

    public static int STRING_2131952384 = 2131952384;

    public static int STRING_2131952473 = 2131952473;

    public static int STRING_2131952544 = 2131952544;

    public static int STRING_2131952612 = 2131952612;

    public static int STRING_2131952669 = 2131952669;

    public static int STRING_2131952721 = 2131952721;

    public static int STRING_2131952795 = 2131952795;

    public static int STRING_2131952878 = 2131952878;

    public static int STRING_2131952942 = 2131952942;

    public static int STRING_2131953019 = 2131953019;

    public static int STRING_2131953226 = 2131953226;

    public static int STRING_2131953309 = 2131953309;

    public static int STRING_2131953400 = 2131953400;

    public static int STRING_2131953467 = 2131953467;

    public static int STRING_2131953545 = 2131953545;

    public static int STRING_2131953599 = 2131953599;

    public static int STRING_2131953679 = 2131953679;

    public static int STRING_2131953781 = 2131953781;

    public static int STRING_2131953880 = 2131953880;

    public static int STRING_2131953948 = 2131953948;

    public static int STRING_2131951681 = 2131951681;

    public static int STRING_2131951764 = 2131951764;

    public static int STRING_2131951847 = 2131951847;

    /**
     * 2131951969 is lower than the 2131951972 held by STRING_2131951972 near the top. Values
     * within one column do not rise steadily down the file.
     */
    public static int STRING_2131951969 = 2131951969;

    public static int STRING_2131952135 = 2131952135;

    public static int STRING_2131952198 = 2131952198;

    public static int STRING_2131952257 = 2131952257;

    public static int STRING_2131952320 = 2131952320;

    public static int STRING_2131952385 = 2131952385;

    public static int STRING_2131952474 = 2131952474;

    public static int STRING_2131952545 = 2131952545;

    public static int STRING_2131952613 = 2131952613;

    public static int STRING_2131952670 = 2131952670;

    public static int STRING_2131952723 = 2131952723;

    public static int STRING_2131952796 = 2131952796;

    public static int STRING_2131952879 = 2131952879;

    public static int STRING_2131952944 = 2131952944;

    public static int STRING_2131953020 = 2131953020;

    public static int STRING_2131953227 = 2131953227;

    public static int STRING_2131953310 = 2131953310;

    public static int STRING_2131953401 = 2131953401;

    public static int STRING_2131953470 = 2131953470;

    public static int STRING_2131953546 = 2131953546;

    public static int STRING_2131953600 = 2131953600;

    public static int STRING_2131953681 = 2131953681;

    public static int STRING_2131953782 = 2131953782;

    public static int STRING_2131953882 = 2131953882;

    public static int STRING_2131953950 = 2131953950;

    public static int STRING_2131951682 = 2131951682;

    public static int STRING_2131951765 = 2131951765;

    public static int STRING_2131951848 = 2131951848;

    public static int STRING_2131951970 = 2131951970;

    public static int STRING_2131952136 = 2131952136;

    public static int STRING_2131952199 = 2131952199;

    public static int STRING_2131952258 = 2131952258;

    public static int STRING_2131952321 = 2131952321;

    public static int STRING_2131952386 = 2131952386;

    public static int STRING_2131952475 = 2131952475;

    public static int STRING_2131952546 = 2131952546;

    public static int STRING_2131952616 = 2131952616;

    public static int STRING_2131952671 = 2131952671;

    public static int STRING_2131952724 = 2131952724;

    public static int STRING_2131952797 = 2131952797;

    public static int STRING_2131952880 = 2131952880;

    public static int STRING_2131952945 = 2131952945;

    public static int STRING_2131953021 = 2131953021;

    public static int STRING_2131953228 = 2131953228;

    public static int STRING_2131953311 = 2131953311;

    public static int STRING_2131953406 = 2131953406;

    public static int STRING_2131953471 = 2131953471;

    public static int STRING_2131953547 = 2131953547;

    public static int STRING_2131953601 = 2131953601;

    public static int STRING_2131953683 = 2131953683;

    public static int STRING_2131953783 = 2131953783;

    public static int STRING_2131953884 = 2131953884;

    public static int STRING_2131953953 = 2131953953;

    public static int STRING_2131951684 = 2131951684;

    public static int STRING_2131951766 = 2131951766;

    public static int STRING_2131951849 = 2131951849;

    public static int STRING_2131951971 = 2131951971;

    public static int STRING_2131952137 = 2131952137;

    public static int STRING_2131952200 = 2131952200;

    public static int STRING_2131952259 = 2131952259;

    public static int STRING_2131952322 = 2131952322;

    public static int STRING_2131952387 = 2131952387;

    public static int STRING_2131952478 = 2131952478;

    public static int STRING_2131952547 = 2131952547;

    public static int STRING_2131952617 = 2131952617;

    public static int STRING_2131952672 = 2131952672;

    public static int STRING_2131952726 = 2131952726;

    public static int STRING_2131952798 = 2131952798;

    public static int STRING_2131952881 = 2131952881;

    public static int STRING_2131952946 = 2131952946;

    public static int STRING_2131953022 = 2131953022;

    public static int STRING_2131953229 = 2131953229;

    public static int STRING_2131953312 = 2131953312;

    public static int STRING_2131953407 = 2131953407;

    public static int STRING_2131953475 = 2131953475;

    public static int STRING_2131953548 = 2131953548;

    public static int STRING_2131953602 = 2131953602;

    public static int STRING_2131953687 = 2131953687;

    public static int STRING_2131953788 = 2131953788;

    public static int STRING_2131953885 = 2131953885;

    /**
     * This is the last numbered field in file order but not the largest value: STRING_2131953996,
     * earlier in the run, is 41 higher than 2131953955.
     */
    public static int STRING_2131953955 = 2131953955;
    /**
     * The second run starts here. Java runs static initializers in file order, so all numbered
     * fields above are already set when this reads R.string.appName. The value copied is whatever
     * that entry holds at the moment this class is initialized.
     */
    public static int appName = R.string.appName;
    /**
     * This field stands apart from the roughly alphabetical order that begins at A below. Scanning
     * by first letter will miss it, so searching by name is more reliable.
     */
    public static int tosClosed = R.string.tosClosed;
    /**
     * A and the a on the next line are separate fields, because Java names are case-sensitive.
     * Each copies its own R.string entry, so typing the wrong case compiles without complaint and
     * yields a different id.
     */
    public static int A = R.string.A;
    public static int a = R.string.a;
    public static int a1 = R.string.a1;
    public static int a4 = R.string.a4;
    public static int a5 = R.string.a5;
    public static int A5 = R.string.A5;
    /**
     * From here the names run roughly alphabetically, ignoring case, up to Zp. Underscore and
     * camelCase spellings are mixed in by that order, as abortConfirm next to about_build_tools
     * shows.
     */
    public static int abortConfirm = R.string.abortConfirm;
    public static int abortDialogTitle = R.string.abortDialogTitle;
    public static int abortUpdateInfo = R.string.abortUpdateInfo;
    public static int about_build_tools = R.string.about_build_tools;
    public static int Ac = R.string.Ac;
    public static int accept_ads_plan = R.string.accept_ads_plan;
    public static int accept_terms_required = R.string.accept_terms_required;
    public static int accessDenied = R.string.accessDenied;
    public static int action_abandon = R.string.action_abandon;
    public static int action_abort = R.string.action_abort;
    public static int action_accept = R.string.action_accept;
    public static int action_allow = R.string.action_allow;
    /**
     * Seven fields copy differently named cancel entries: action_cancel, actionCancel,
     * button_cancel, buttonCancel, cancel, cancel_label and label_cancel. Changing the text behind
     * one resource leaves the other six unchanged.
     */
    public static int action_cancel = R.string.action_cancel;
    public static int action_cancelled = R.string.action_cancelled;
    /**
     * Five plain close variants exist: action_close, actionClose, close, close_label and
     * label_close. Each reads a separate R.string entry, so callers are tied to the one they name.
     */
    public static int action_close = R.string.action_close;
    public static int action_compat_negative = R.string.action_compat_negative;
    public static int action_compat_positive = R.string.action_compat_positive;
    public static int action_contact_support = R.string.action_contact_support;
    public static int action_continue = R.string.action_continue;
    public static int action_create = R.string.action_create;
    public static int action_delete = R.string.action_delete;
    public static int action_dismiss = R.string.action_dismiss;
    public static int action_done = R.string.action_done;
    public static int action_download = R.string.action_download;
    public static int action_failed = R.string.action_failed;
    public static int action_fix = R.string.action_fix;
    public static int action_go_home = R.string.action_go_home;
    public static int action_got_it = R.string.action_got_it;
    public static int action_grant = R.string.action_grant;
    public static int action_import = R.string.action_import;
    /**
     * The integrity actions for close, download and store are three separate fields. Naming a
     * different one gives a different id, even though they share a prefix.
     */
    public static int action_integrity_close = R.string.action_integrity_close;
    public static int action_integrity_download = R.string.action_integrity_download;
    public static int action_integrity_store = R.string.action_integrity_store;
    public static int action_later = R.string.action_later;
    public static int action_leave_onboarding = R.string.action_leave_onboarding;
    public static int action_merge = R.string.action_merge;
    /**
     * action_ok, button_ok, dialog_ok and ok are four separate fields with four separate R.string
     * sources. Swapping one for another in a caller changes which resource is shown.
     */
    public static int action_ok = R.string.action_ok;
    public static int action_open_anyway = R.string.action_open_anyway;
    public static int action_pick_again = R.string.action_pick_again;
    public static int action_proceed = R.string.action_proceed;
    public static int action_purchase = R.string.action_purchase;
    public static int action_quit = R.string.action_quit;
    public static int action_restart = R.string.action_restart;
    public static int action_resume_onboarding = R.string.action_resume_onboarding;
    /**
     * Five retry variants exist: action_retry, actionRetry, buttonRetry, label_retry and retry.
     * Each is copied from its own R.string entry when this class is initialized.
     */
    public static int action_retry = R.string.action_retry;
    public static int action_save = R.string.action_save;
    public static int action_select = R.string.action_select;
    public static int action_start = R.string.action_start;
    public static int action_update = R.string.action_update;
    public static int actionApplyFix = R.string.actionApplyFix;
    /**
     * action_cancel and actionCancel spell the same words in two styles but are unrelated fields.
     * Both have to be checked when tracing which cancel label a screen uses.
     */
    public static int actionCancel = R.string.actionCancel;
    public static int actionClose = R.string.actionClose;
    public static int actionFixExpired = R.string.actionFixExpired;
    public static int actionResolve = R.string.actionResolve;
    public static int actionRetry = R.string.actionRetry;
    public static int actionSkipFix = R.string.actionSkipFix;
    public static int activation_code_email_message = R.string.activation_code_email_message;
    public static int activation_code_email_title = R.string.activation_code_email_title;
    public static int activation_code_help_title = R.string.activation_code_help_title;
    public static int activation_code_shop_contact = R.string.activation_code_shop_contact;
    public static int activation_code_shop_tips = R.string.activation_code_shop_tips;
    public static int ads_based_offline_info = R.string.ads_based_offline_info;
    public static int ads_consent_required_notice = R.string.ads_consent_required_notice;
    public static int ads_plan = R.string.ads_plan;
    public static int ads_plan_features = R.string.ads_plan_features;
    public static int ads_plan_features_last = R.string.ads_plan_features_last;
    public static int ads_plan_intro = R.string.ads_plan_intro;
    public static int ads_plan_name = R.string.ads_plan_name;
    public static int ads_plan_name_short = R.string.ads_plan_name_short;
    public static int ads_plan_summary = R.string.ads_plan_summary;
    public static int ads_plan_terms = R.string.ads_plan_terms;
    public static int ads_plan_title = R.string.ads_plan_title;
    public static int ads_quietness_cost = R.string.ads_quietness_cost;
    public static int ads_test_phase_notice = R.string.ads_test_phase_notice;
    public static int ads_watch_tip = R.string.ads_watch_tip;
    public static int ads_watched_count = R.string.ads_watched_count;
    public static int ag = R.string.ag;
    public static int agree_to_terms = R.string.agree_to_terms;
    public static int Ai = R.string.Ai;
    public static int also_rename_file = R.string.also_rename_file;
    public static int alternative_shop_invitation_label = R.string.alternative_shop_invitation_label;
    public static int and_label = R.string.and_label;
    /**
     * author and the contributors field after it come before B3, although contributors would sort
     * after the C names. The alphabetical order has exceptions, so search rather than scan.
     */
    public static int author = R.string.author;
    public static int contributors = R.string.contributors;
    public static int B3 = R.string.B3;
    public static int b5 = R.string.b5;
    public static int b7 = R.string.b7;
    public static int B7 = R.string.B7;
    public static int B8 = R.string.B8;
    public static int b9 = R.string.b9;
    public static int bb = R.string.bb;
    public static int Bc = R.string.Bc;
    public static int begin = R.string.begin;
    public static int betaDialogButton = R.string.betaDialogButton;
    public static int betaDialogCheckLabel = R.string.betaDialogCheckLabel;
    public static int betaDialogToggleLabel = R.string.betaDialogToggleLabel;
    public static int billing_unavailable = R.string.billing_unavailable;
    public static int Bk = R.string.Bk;
    public static int bl = R.string.bl;
    public static int Bo = R.string.Bo;
    public static int bootTimeReason = R.string.bootTimeReason;
    public static int Bp = R.string.Bp;
    public static int build_action = R.string.build_action;
    public static int build_description = R.string.build_description;
    public static int build_title = R.string.build_title;
    public static int build_title_again = R.string.build_title_again;
    public static int build_tools = R.string.build_tools;
    public static int build_tools_build_message = R.string.build_tools_build_message;
    public static int build_tools_details = R.string.build_tools_details;
    public static int build_tools_message = R.string.build_tools_message;
    public static int build_tools_version_description = R.string.build_tools_version_description;
    public static int build_tools_version_title = R.string.build_tools_version_title;
    public static int buildToolsFixDetails = R.string.buildToolsFixDetails;
    public static int buildToolsFixMessage = R.string.buildToolsFixMessage;
    public static int buildToolsFixTitle = R.string.buildToolsFixTitle;
    public static int buildToolsVersionMessage = R.string.buildToolsVersionMessage;
    public static int buildToolsVersionTitle = R.string.buildToolsVersionTitle;
    /**
     * button_cancel and buttonCancel differ only by underscore and case. Both compile from any
     * caller, and each leads to a different R.string entry.
     */
    public static int button_cancel = R.string.button_cancel;
    public static int button_confirm = R.string.button_confirm;
    public static int button_ok = R.string.button_ok;
    public static int buttonCancel = R.string.buttonCancel;
    public static int buttonConfirm = R.string.buttonConfirm;
    public static int buttonDismiss = R.string.buttonDismiss;
    public static int buttonProtect = R.string.buttonProtect;
    public static int buttonRetry = R.string.buttonRetry;
    public static int buttonUnprotect = R.string.buttonUnprotect;
    public static int buy = R.string.buy;
    public static int buy_feature_info = R.string.buy_feature_info;
    public static int buy_features_info = R.string.buy_features_info;
    public static int C3 = R.string.C3;
    public static int C6 = R.string.C6;
    public static int c8 = R.string.c8;
    public static int C8 = R.string.C8;
    public static int cancel = R.string.cancel;
    public static int cancel_label = R.string.cancel_label;
    public static int cancel_onboarding_message = R.string.cancel_onboarding_message;
    public static int cancel_onboarding_negative = R.string.cancel_onboarding_negative;
    public static int cancel_onboarding_positive = R.string.cancel_onboarding_positive;
    public static int cancel_onboarding_title = R.string.cancel_onboarding_title;
    public static int cautionAction = R.string.cautionAction;
    public static int cautionCheckLabel = R.string.cautionCheckLabel;
    public static int cautionToggleLabel = R.string.cautionToggleLabel;
    public static int cb = R.string.cb;
    public static int Cc = R.string.Cc;
    public static int certFixFailedMessage = R.string.certFixFailedMessage;
    public static int certFixFailedTitle = R.string.certFixFailedTitle;
    public static int certFixProgress = R.string.certFixProgress;
    public static int check_connection_and_retry = R.string.check_connection_and_retry;
    public static int checkboxRequired = R.string.checkboxRequired;
    public static int checking = R.string.checking;
    public static int checking_trial = R.string.checking_trial;
    public static int checkup_label = R.string.checkup_label;
    /**
     * The upper-case spelling looks like a constant, but CHOICE_BODY is as mutable as every other
     * field here. Without final it can be reassigned at run time and cannot serve as a switch case
     * label.
     */
    public static int CHOICE_BODY = R.string.CHOICE_BODY;
    public static int CHOICE_OPTION_ONE = R.string.CHOICE_OPTION_ONE;
    public static int CHOICE_OPTION_THREE = R.string.CHOICE_OPTION_THREE;
    public static int CHOICE_OPTION_TWO = R.string.CHOICE_OPTION_TWO;
    /**
     * CHOICE_TITLE, CHOICE_BODY and the three CHOICE_OPTION fields sort among themselves by name,
     * which puts THREE before TWO. Their order here says nothing about the order of the options.
     */
    public static int CHOICE_TITLE = R.string.CHOICE_TITLE;
    public static int choose_another_name_hint = R.string.choose_another_name_hint;
    public static int choose_subject = R.string.choose_subject;
    public static int choose_subject_message = R.string.choose_subject_message;
    public static int clear = R.string.clear;
    public static int clockCorruptedMessage = R.string.clockCorruptedMessage;
    public static int clockCorruptedTitle = R.string.clockCorruptedTitle;
    public static int clockTimeReason = R.string.clockTimeReason;
    public static int clockWarning = R.string.clockWarning;
    public static int close = R.string.close;
    public static int close_label = R.string.close_label;
    public static int co = R.string.co;
    public static int code_version_description = R.string.code_version_description;
    public static int code_version_title = R.string.code_version_title;
    public static int codeVersionHint = R.string.codeVersionHint;
    public static int codeVersionTitle = R.string.codeVersionTitle;
    public static int comment_retake_block = R.string.comment_retake_block;
    public static int comment_retake_premium = R.string.comment_retake_premium;
    public static int confirm = R.string.confirm;
    public static int connection_restored = R.string.connection_restored;
    public static int continue_limited = R.string.continue_limited;
    public static int continue_trial = R.string.continue_trial;
    public static int continue_with_ads = R.string.continue_with_ads;
    public static int continueAction = R.string.continueAction;
    public static int copy_done_message = R.string.copy_done_message;
    public static int copy_failed_message = R.string.copy_failed_message;
    public static int copy_label = R.string.copy_label;
    public static int copy_message = R.string.copy_message;
    public static int copy_title = R.string.copy_title;
    public static int copying_message = R.string.copying_message;
    public static int created_on = R.string.created_on;
    public static int creation_intro_message = R.string.creation_intro_message;
    public static int creation_intro_negative = R.string.creation_intro_negative;
    public static int creation_intro_positive = R.string.creation_intro_positive;
    public static int creation_intro_title = R.string.creation_intro_title;
    public static int creation_target_description = R.string.creation_target_description;
    public static int creation_target_title_again = R.string.creation_target_title_again;
    public static int creation_target_title_first = R.string.creation_target_title_first;
    public static int crop_failed = R.string.crop_failed;
    public static int crop_image_prompt = R.string.crop_image_prompt;
    public static int D0 = R.string.D0;
    public static int D3 = R.string.D3;
    public static int D6 = R.string.D6;
    public static int d6 = R.string.d6;
    public static int D7 = R.string.D7;
    public static int d8 = R.string.d8;
    public static int d9 = R.string.d9;
    public static int Dc = R.string.Dc;
    public static int default_rating_description = R.string.default_rating_description;
    /**
     * defaultPeriodLabel copies R.string.defaultPeriodLabel when the class is initialized. If
     * R.string changes that entry later, this field keeps the earlier value unless code reassigns
     * it.
     */
    public static int defaultPeriodLabel = R.string.defaultPeriodLabel;
    public static int delete_failed = R.string.delete_failed;
    public static int delete_failed_count = R.string.delete_failed_count;
    public static int delete_file = R.string.delete_file;
    public static int delete_file_confirm = R.string.delete_file_confirm;
    public static int delete_files = R.string.delete_files;
    public static int delete_files_confirm = R.string.delete_files_confirm;
    public static int deletion_complete = R.string.deletion_complete;
    public static int demo_deploy_progress = R.string.demo_deploy_progress;
    public static int demo_deploying_message = R.string.demo_deploying_message;
    public static int description = R.string.description;
    /**
     * The code-pack fields appear in the order 10, 20, 5 because names sort character by
     * character: '1' comes before '2', which comes before '5'. The same name order shows up again
     * in the title_code_pack fields.
     */
    public static int description_code_pack_10 = R.string.description_code_pack_10;
    public static int description_code_pack_20 = R.string.description_code_pack_20;
    public static int description_code_pack_5 = R.string.description_code_pack_5;
    /**
     * The description_feature fields match the title_feature fields further down only by the text
     * after the prefix. title_feature_answer_eval_type has no description_feature partner in this
     * class.
     */
    public static int description_feature_ambiance_soundtrack = R.string.description_feature_ambiance_soundtrack;
    public static int description_feature_answer_clue = R.string.description_feature_answer_clue;
    public static int description_feature_case_sensitiveness = R.string.description_feature_case_sensitiveness;
    public static int description_feature_input_help = R.string.description_feature_input_help;
    public static int description_feature_picture_layout = R.string.description_feature_picture_layout;
    public static int description_feature_player_settings = R.string.description_feature_player_settings;
    public static int description_feature_proposal_images = R.string.description_feature_proposal_images;
    public static int description_feature_proposal_sounds = R.string.description_feature_proposal_sounds;
    public static int description_feature_proposals_randomization = R.string.description_feature_proposals_randomization;
    public static int description_feature_qcm_change = R.string.description_feature_qcm_change;
    public static int description_feature_reorder = R.string.description_feature_reorder;
    public static int description_feature_retake_handler = R.string.description_feature_retake_handler;
    public static int description_feature_scoring_policy = R.string.description_feature_scoring_policy;
    public static int description_feature_search = R.string.description_feature_search;
    public static int description_qcm_type_format = R.string.description_qcm_type_format;
    public static int description_request_no_ads = R.string.description_request_no_ads;
    public static int description_single_purchase = R.string.description_single_purchase;
    public static int description_subscription_monthly = R.string.description_subscription_monthly;
    public static int description_subscription_monthly_trial = R.string.description_subscription_monthly_trial;
    public static int description_subscription_yearly = R.string.description_subscription_yearly;
    public static int description_subscription_yearly_trial = R.string.description_subscription_yearly_trial;
    public static int descriptionBackgroundSound = R.string.descriptionBackgroundSound;
    public static int descriptionProtection = R.string.descriptionProtection;
    public static int details_feature_input_help = R.string.details_feature_input_help;
    public static int details_feature_picture_layout = R.string.details_feature_picture_layout;
    /**
     * dialog_ok copies R.string.dialog_ok. Its name alone does not tie it to any one dialog; the
     * caller decides where the id is used.
     */
    public static int dialog_ok = R.string.dialog_ok;
    public static int directories = R.string.directories;
    public static int directory = R.string.directory;
    public static int disabled = R.string.disabled;
    public static int dismiss_label = R.string.dismiss_label;
    public static int dj = R.string.dj;
    public static int Dl = R.string.Dl;
    public static int do_not_show_again = R.string.do_not_show_again;
    public static int done = R.string.done;
    public static int downloadStarted = R.string.downloadStarted;
    public static int dp = R.string.dp;
    public static int duration_description = R.string.duration_description;
    public static int duration_title = R.string.duration_title;
    public static int durationPerQuestion = R.string.durationPerQuestion;
    public static int durationTotal = R.string.durationTotal;
    public static int E1 = R.string.E1;
    public static int e6 = R.string.e6;
    public static int e9 = R.string.e9;
    public static int edition_default = R.string.edition_default;
    public static int edition_qcm_maker = R.string.edition_qcm_maker;
    public static int edition_qcm_maker_legacy = R.string.edition_qcm_maker_legacy;
    public static int edition_qcm_maker_plus = R.string.edition_qcm_maker_plus;
    public static int editorLaunchMessage = R.string.editorLaunchMessage;
    public static int Ef = R.string.Ef;
    public static int ei = R.string.ei;
    public static int Ej = R.string.Ej;
    public static int el = R.string.el;
    public static int empty_directories = R.string.empty_directories;
    public static int empty_workspace = R.string.empty_workspace;
    public static int enabled = R.string.enabled;
    public static int enableDisablePremiumLockMessage = R.string.enableDisablePremiumLockMessage;
    public static int enjoy = R.string.enjoy;
    public static int enter_name = R.string.enter_name;
    public static int ep = R.string.ep;
    public static int Ep = R.string.Ep;
    public static int error_message = R.string.error_message;
    public static int error_message_keystore = R.string.error_message_keystore;
    public static int error_message_unknown = R.string.error_message_unknown;
    public static int error_occurred = R.string.error_occurred;
    public static int error_title = R.string.error_title;
    /**
     * The password error fields, errorConfirmRequired through errorPasswordMismatch, are separate
     * ids. A caller chooses among them by name, since this class has no method that maps errors to
     * messages.
     */
    public static int errorConfirmRequired = R.string.errorConfirmRequired;
    public static int errorDecryptionFailed = R.string.errorDecryptionFailed;
    public static int errorGeneric = R.string.errorGeneric;
    public static int errorNewPasswordEmpty = R.string.errorNewPasswordEmpty;
    public static int errorPasswordEmpty = R.string.errorPasswordEmpty;
    public static int errorPasswordMismatch = R.string.errorPasswordMismatch;
    public static int exerciseModeCautionTitle = R.string.exerciseModeCautionTitle;
    public static int exerciseModeName = R.string.exerciseModeName;
    public static int exitDialogMessage = R.string.exitDialogMessage;
    public static int exitDialogTitle = R.string.exitDialogTitle;
    public static int expirationDateMessage = R.string.expirationDateMessage;
    public static int expirationUnknownDetail = R.string.expirationUnknownDetail;
    public static int expirationUnknownMessage = R.string.expirationUnknownMessage;
    public static int expiredMessage = R.string.expiredMessage;
    public static int expiredTitle = R.string.expiredTitle;
    public static int export_file = R.string.export_file;
    /**
     * F and f on the next line are separate fields that differ only in case, each copied from its
     * own R.string entry.
     */
    public static int F = R.string.F;
    public static int f = R.string.f;
    public static int F0 = R.string.F0;
    public static int f4 = R.string.f4;
    public static int f6 = R.string.f6;
    public static int f9 = R.string.f9;
    public static int facebook_description = R.string.facebook_description;
    public static int facebook_title = R.string.facebook_title;
    public static int fastSlideMessage = R.string.fastSlideMessage;
    public static int fastSlideTitle = R.string.fastSlideTitle;
    public static int fe = R.string.fe;
    public static int feature_note = R.string.feature_note;
    public static int feature_requires_internet = R.string.feature_requires_internet;
    public static int features_summary_info = R.string.features_summary_info;
    public static int features_used_count = R.string.features_used_count;
    public static int features_used_notice = R.string.features_used_notice;
    public static int ff = R.string.ff;
    public static int Fg = R.string.Fg;
    public static int file_already_exists = R.string.file_already_exists;
    public static int file_already_exists_in_workspace = R.string.file_already_exists_in_workspace;
    public static int file_details_target_description = R.string.file_details_target_description;
    public static int file_details_target_title = R.string.file_details_target_title;
    public static int file_error_details = R.string.file_error_details;
    public static int file_error_message = R.string.file_error_message;
    public static int file_errors_message = R.string.file_errors_message;
    public static int file_location = R.string.file_location;
    public static int file_long_click_target_description = R.string.file_long_click_target_description;
    public static int file_long_click_target_title = R.string.file_long_click_target_title;
    public static int file_name_exists = R.string.file_name_exists;
    public static int file_name_hint = R.string.file_name_hint;
    public static int file_name_negative = R.string.file_name_negative;
    public static int file_name_positive = R.string.file_name_positive;
    public static int file_name_title = R.string.file_name_title;
    public static int file_option_hint_message = R.string.file_option_hint_message;
    public static int file_option_hint_title = R.string.file_option_hint_title;
    public static int file_option_menu_target_description = R.string.file_option_menu_target_description;
    public static int file_option_menu_target_title = R.string.file_option_menu_target_title;
    public static int finish = R.string.finish;
    public static int first_play_target_description = R.string.first_play_target_description;
    public static int first_play_target_title = R.string.first_play_target_title;
    public static int fixAbortedMessage = R.string.fixAbortedMessage;
    public static int fixErrorMessage = R.string.fixErrorMessage;
    public static int fixErrorTitle = R.string.fixErrorTitle;
    public static int fixFailedMessage = R.string.fixFailedMessage;
    public static int fn = R.string.fn;
    public static int formatBackgroundSound = R.string.formatBackgroundSound;
    public static int formatKeystorePromotion = R.string.formatKeystorePromotion;
    public static int formSubmitted = R.string.formSubmitted;
    public static int foundPackagesMessage = R.string.foundPackagesMessage;
    public static int fp = R.string.fp;
    public static int free_plan = R.string.free_plan;
    public static int full_access = R.string.full_access;
    public static int g = R.string.g;
    public static int G = R.string.G;
    public static int g3 = R.string.g3;
    public static int G6 = R.string.G6;
    public static int g9 = R.string.g9;
    public static int Ga = R.string.Ga;
    /**
     * Unlike its neighbours, gameModeHelp reads R.string.more_about_game_mode_message. Searching
     * R.string for gameModeHelp will not find where its value comes from. gameModeHelpToast on the
     * next line does read an entry of its own name.
     */
    public static int gameModeHelp = R.string.more_about_game_mode_message;
    public static int gameModeHelpToast = R.string.gameModeHelpToast;
    public static int gateway_timeout_message = R.string.gateway_timeout_message;
    public static int generate_id_info_message = R.string.generate_id_info_message;
    public static int generate_id_info_title = R.string.generate_id_info_title;
    public static int generate_id_label = R.string.generate_id_label;
    public static int get_standard_version = R.string.get_standard_version;
    public static int get_temporary_licence = R.string.get_temporary_licence;
    public static int Gf = R.string.Gf;
    public static int Gg = R.string.Gg;
    public static int Gi = R.string.Gi;
    public static int gi = R.string.gi;
    public static int Gn = R.string.Gn;
    public static int Go = R.string.Go;
    public static int go_premium = R.string.go_premium;
    public static int goodScoreMessage = R.string.goodScoreMessage;
    public static int goodScoreTitle = R.string.goodScoreTitle;
    public static int got_it = R.string.got_it;
    public static int gp = R.string.gp;
    public static int Gp = R.string.Gp;
    public static int H = R.string.H;
    public static int h2 = R.string.h2;
    public static int h3 = R.string.h3;
    public static int h9 = R.string.h9;
    public static int he = R.string.he;
    public static int hf = R.string.hf;
    public static int Hg = R.string.Hg;
    public static int hi = R.string.hi;
    /**
     * hint_file_name and file_name_hint further up are two fields with two R.string sources, and
     * the word order is the only difference between their names.
     */
    public static int hint_file_name = R.string.hint_file_name;
    public static int hint_qcm_type_enumerate_each = R.string.hint_qcm_type_enumerate_each;
    public static int hint_qcm_type_fill_in_each_blank = R.string.hint_qcm_type_fill_in_each_blank;
    public static int hint_qcm_type_match_each_column = R.string.hint_qcm_type_match_each_column;
    public static int hint_qcm_type_open = R.string.hint_qcm_type_open;
    public static int hint_qcm_type_put_in_order = R.string.hint_qcm_type_put_in_order;
    public static int hintCurrentPassword = R.string.hintCurrentPassword;
    public static int hintNewPassword = R.string.hintNewPassword;
    public static int hintPassword = R.string.hintPassword;
    public static int Hj = R.string.Hj;
    public static int i1 = R.string.i1;
    public static int i2 = R.string.i2;
    public static int I4 = R.string.I4;
    public static int Ib = R.string.Ib;
    public static int icon_change_notice = R.string.icon_change_notice;
    public static int icon_url_hint = R.string.icon_url_hint;
    public static int icon_url_title = R.string.icon_url_title;
    public static int id = R.string.id;
    public static int ig = R.string.ig;
    public static int ignore_retake_block = R.string.ignore_retake_block;
    public static int ii = R.string.ii;
    public static int im = R.string.im;
    public static int image_popup_title = R.string.image_popup_title;
    public static int image_save_failed = R.string.image_save_failed;
    public static int image_unavailable = R.string.image_unavailable;
    public static int importCompletedMessage = R.string.importCompletedMessage;
    public static int importCompletedTitle = R.string.importCompletedTitle;
    public static int init_error_message = R.string.init_error_message;
    public static int internal_storage = R.string.internal_storage;
    public static int internet_required_title = R.string.internet_required_title;
    public static int invalid_request_message = R.string.invalid_request_message;
    public static int invalid_request_title = R.string.invalid_request_title;
    public static int invalid_url = R.string.invalid_url;
    public static int invalidPackage = R.string.invalidPackage;
    public static int Io = R.string.Io;
    public static int J = R.string.J;
    public static int j = R.string.j;
    public static int j1 = R.string.j1;
    public static int J1 = R.string.J1;
    public static int J3 = R.string.J3;
    public static int Jb = R.string.Jb;
    public static int jf = R.string.jf;
    public static int jg = R.string.jg;
    public static int ji = R.string.ji;
    public static int Jj = R.string.Jj;
    public static int Jm = R.string.Jm;
    public static int jm = R.string.jm;
    public static int Jn = R.string.Jn;
    public static int k4 = R.string.k4;
    public static int k5 = R.string.k5;
    public static int Kb = R.string.Kb;
    public static int keepResigning = R.string.keepResigning;
    public static int key_disabled_message = R.string.key_disabled_message;
    public static int key_expired_message = R.string.key_expired_message;
    public static int key_not_found_message = R.string.key_not_found_message;
    public static int key_owned_message = R.string.key_owned_message;
    public static int key_owned_title = R.string.key_owned_title;
    public static int key_store_failed = R.string.key_store_failed;
    public static int key_unavailable_title = R.string.key_unavailable_title;
    public static int keystore_default_info = R.string.keystore_default_info;
    public static int keystore_title = R.string.keystore_title;
    public static int kf = R.string.kf;
    public static int Kj = R.string.Kj;
    public static int km = R.string.km;
    public static int knowledge_level_exists = R.string.knowledge_level_exists;
    public static int knowledge_level_hint = R.string.knowledge_level_hint;
    public static int knowledge_level_message = R.string.knowledge_level_message;
    public static int knowledge_level_negative = R.string.knowledge_level_negative;
    public static int knowledge_level_positive = R.string.knowledge_level_positive;
    public static int knowledge_level_title = R.string.knowledge_level_title;
    public static int L1 = R.string.L1;
    public static int L4 = R.string.L4;
    public static int L6 = R.string.L6;
    public static int label_build_tools_checkbox = R.string.label_build_tools_checkbox;
    public static int label_build_tools_toggle = R.string.label_build_tools_toggle;
    public static int label_build_tools_version = R.string.label_build_tools_version;
    /**
     * label_cancel is the seventh cancel variant and sits far from the other six, because the
     * alphabetical order is keyed on its label prefix.
     */
    public static int label_cancel = R.string.label_cancel;
    public static int label_close = R.string.label_close;
    public static int label_do_not_remind = R.string.label_do_not_remind;
    public static int label_retry = R.string.label_retry;
    public static int labelAdd = R.string.labelAdd;
    public static int labelChange = R.string.labelChange;
    public static int labelChangePasswordCheckbox = R.string.labelChangePasswordCheckbox;
    public static int labelComputedDuration = R.string.labelComputedDuration;
    public static int labelConfirmProtection = R.string.labelConfirmProtection;
    public static int labelDuration = R.string.labelDuration;
    public static int labelMenu = R.string.labelMenu;
    public static int labelNewPassword = R.string.labelNewPassword;
    public static int language_description = R.string.language_description;
    public static int language_title = R.string.language_title;
    public static int Lb = R.string.Lb;
    public static int Lc = R.string.Lc;
    public static int legal_links = R.string.legal_links;
    public static int licence_expired_message = R.string.licence_expired_message;
    public static int licence_expired_title = R.string.licence_expired_title;
    public static int licence_overview_title = R.string.licence_overview_title;
    public static int licence_purchase_failed_message = R.string.licence_purchase_failed_message;
    public static int licence_purchase_failed_title = R.string.licence_purchase_failed_title;
    public static int licence_purchase_progress = R.string.licence_purchase_progress;
    public static int Lj = R.string.Lj;
    public static int lm = R.string.lm;
    /**
     * LOAD_ERROR_MESSAGE and loadErrorMessage on the next line name separate R.string entries. The
     * upper-case form sorts with the camelCase one here because case is ignored in the ordering.
     */
    public static int LOAD_ERROR_MESSAGE = R.string.LOAD_ERROR_MESSAGE;
    public static int loadErrorMessage = R.string.loadErrorMessage;
    public static int loadErrorTitle = R.string.loadErrorTitle;
    public static int loading = R.string.loading;
    public static int loading_content = R.string.loading_content;
    public static int loading_content_from = R.string.loading_content_from;
    /**
     * loading_failed and loadingFailed further down are separate fields. Mixing them up in a
     * caller compiles and shows the other resource.
     */
    public static int loading_failed = R.string.loading_failed;
    public static int loading_in_progress = R.string.loading_in_progress;
    public static int loading_products = R.string.loading_products;
    public static int loadingFailed = R.string.loadingFailed;
    public static int M = R.string.M;
    public static int M0 = R.string.M0;
    public static int maintainer_missing_message = R.string.maintainer_missing_message;
    public static int maintainer_missing_title = R.string.maintainer_missing_title;
    public static int max_random_description = R.string.max_random_description;
    public static int max_random_title = R.string.max_random_title;
    public static int maxQuestionCountHint = R.string.maxQuestionCountHint;
    public static int maxQuestionCountTitle = R.string.maxQuestionCountTitle;
    public static int maxRandomQuestions = R.string.maxRandomQuestions;
    public static int maybe_later_notice = R.string.maybe_later_notice;
    public static int Mb = R.string.Mb;
    public static int menu_performance = R.string.menu_performance;
    public static int message_access_denied = R.string.message_access_denied;
    public static int message_build_tools = R.string.message_build_tools;
    public static int message_build_tools_expired = R.string.message_build_tools_expired;
    public static int message_build_tools_support = R.string.message_build_tools_support;
    public static int message_button = R.string.message_button;
    public static int message_cancel_migration = R.string.message_cancel_migration;
    public static int message_checkbox_help = R.string.message_checkbox_help;
    public static int message_choice_required = R.string.message_choice_required;
    public static int message_choose_workspace = R.string.message_choose_workspace;
    public static int message_compatibility = R.string.message_compatibility;
    public static int message_compatibility_hint = R.string.message_compatibility_hint;
    public static int message_confirm_package = R.string.message_confirm_package;
    public static int message_delete_project = R.string.message_delete_project;
    public static int message_disallowed_version = R.string.message_disallowed_version;
    public static int message_downloading = R.string.message_downloading;
    public static int message_edit_copy = R.string.message_edit_copy;
    public static int message_expected_file = R.string.message_expected_file;
    public static int message_expired_version = R.string.message_expired_version;
    public static int message_file_picker_hint = R.string.message_file_picker_hint;
    public static int message_import_failed = R.string.message_import_failed;
    public static int message_import_file = R.string.message_import_file;
    public static int message_importing = R.string.message_importing;
    public static int message_integrity_data_missing = R.string.message_integrity_data_missing;
    public static int message_integrity_failure = R.string.message_integrity_failure;
    public static int message_launching_app = R.string.message_launching_app;
    public static int message_loading = R.string.message_loading;
    public static int message_loading_from = R.string.message_loading_from;
    public static int message_migration_failed = R.string.message_migration_failed;
    public static int message_migration_incomplete = R.string.message_migration_incomplete;
    public static int message_moved_to_workspace = R.string.message_moved_to_workspace;
    public static int message_new_release = R.string.message_new_release;
    public static int message_no_package = R.string.message_no_package;
    public static int message_no_package_in = R.string.message_no_package_in;
    public static int message_opening_editor = R.string.message_opening_editor;
    public static int message_opening_store = R.string.message_opening_store;
    public static int message_refreshing = R.string.message_refreshing;
    public static int message_save_failed = R.string.message_save_failed;
    public static int message_scan_completed = R.string.message_scan_completed;
    public static int message_scan_incomplete = R.string.message_scan_incomplete;
    public static int message_shortcut_created = R.string.message_shortcut_created;
    public static int message_shortcut_failed = R.string.message_shortcut_failed;
    public static int message_storage_denied = R.string.message_storage_denied;
    public static int message_storage_permission_required = R.string.message_storage_permission_required;
    public static int message_update_hint = R.string.message_update_hint;
    public static int message_update_mandatory = R.string.message_update_mandatory;
    public static int message_workspace_unavailable = R.string.message_workspace_unavailable;
    public static int message_wrong_file_hint = R.string.message_wrong_file_hint;
    public static int message_wrong_file_picked = R.string.message_wrong_file_picked;
    public static int messageAddProtection = R.string.messageAddProtection;
    public static int messageChangePassword = R.string.messageChangePassword;
    public static int messageEncryptionFailed = R.string.messageEncryptionFailed;
    public static int messagePasswordChanged = R.string.messagePasswordChanged;
    public static int messageProtectionUpdated = R.string.messageProtectionUpdated;
    public static int messageRemoveProtection = R.string.messageRemoveProtection;
    public static int migrate = R.string.migrate;
    public static int migration_info_html = R.string.migration_info_html;
    public static int migration_success = R.string.migration_success;
    public static int migrationSlideDescription = R.string.migrationSlideDescription;
    public static int migrationSlideTitle = R.string.migrationSlideTitle;
    public static int migrationStarting = R.string.migrationStarting;
    public static int mm = R.string.mm;
    /**
     * month and monthLabel on the next line are two ids. year further down has no Label partner in
     * this class.
     */
    public static int month = R.string.month;
    public static int monthLabel = R.string.monthLabel;
    public static int msg_share_failed = R.string.msg_share_failed;
    public static int msg_share_failed_no_app = R.string.msg_share_failed_no_app;
    public static int N0 = R.string.N0;
    public static int n0 = R.string.n0;
    public static int N1 = R.string.N1;
    public static int N2 = R.string.N2;
    public static int N3 = R.string.N3;
    public static int N6 = R.string.N6;
    public static int n7 = R.string.n7;
    public static int n9 = R.string.n9;
    public static int name_already_used = R.string.name_already_used;
    public static int name_exists_elsewhere_message = R.string.name_exists_elsewhere_message;
    public static int name_exists_message = R.string.name_exists_message;
    public static int name_hint = R.string.name_hint;
    public static int Nb = R.string.Nb;
    public static int negative_button_changed = R.string.negative_button_changed;
    public static int negative_button_close = R.string.negative_button_close;
    public static int negative_button_default = R.string.negative_button_default;
    public static int network_error_message = R.string.network_error_message;
    public static int network_error_title = R.string.network_error_title;
    public static int new_name = R.string.new_name;
    public static int new_project_target_description = R.string.new_project_target_description;
    public static int new_project_target_details = R.string.new_project_target_details;
    public static int new_project_target_title = R.string.new_project_target_title;
    public static int next = R.string.next;
    public static int nm = R.string.nm;
    public static int nn = R.string.nn;
    public static int no_active_licence = R.string.no_active_licence;
    public static int no_ad_available = R.string.no_ad_available;
    public static int no_ads_available_now = R.string.no_ads_available_now;
    public static int no_ads_to_display = R.string.no_ads_to_display;
    public static int no_app_to_open_file = R.string.no_app_to_open_file;
    public static int no_author = R.string.no_author;
    public static int no_internet_connection = R.string.no_internet_connection;
    public static int no_points_required = R.string.no_points_required;
    public static int no_trial_description = R.string.no_trial_description;
    public static int no_trial_suffix = R.string.no_trial_suffix;
    public static int no_trial_summary = R.string.no_trial_summary;
    public static int not_defined = R.string.not_defined;
    public static int not_now = R.string.not_now;
    public static int np = R.string.np;
    public static int o0 = R.string.o0;
    public static int O0 = R.string.O0;
    public static int O1 = R.string.O1;
    public static int o2 = R.string.o2;
    public static int o9 = R.string.o9;
    public static int Ob = R.string.Ob;
    public static int Oe = R.string.Oe;
    public static int offline_mode = R.string.offline_mode;
    public static int Oi = R.string.Oi;
    public static int Oj = R.string.Oj;
    public static int ok = R.string.ok;
    public static int ol = R.string.ol;
    public static int om = R.string.om;
    public static int onboarding_demo_deploy_failed_message = R.string.onboarding_demo_deploy_failed_message;
    public static int onboarding_error_title = R.string.onboarding_error_title;
    public static int onboarding_restarting_message = R.string.onboarding_restarting_message;
    public static int onboarding_viewpager_missing_message = R.string.onboarding_viewpager_missing_message;
    public static int Oo = R.string.Oo;
    public static int open_label = R.string.open_label;
    public static int opening_with_external_app = R.string.opening_with_external_app;
    public static int openSettings = R.string.openSettings;
    /**
     * operation_canceled, operation_failed, operationCanceled and operationFailed form two pairs
     * of differently spelled fields, each with its own source entry.
     */
    public static int operation_canceled = R.string.operation_canceled;
    public static int operation_failed = R.string.operation_failed;
    public static int operationCanceled = R.string.operationCanceled;
    public static int operationFailed = R.string.operationFailed;
    public static int otherwise = R.string.otherwise;
    public static int overflow_description = R.string.overflow_description;
    public static int overflow_title = R.string.overflow_title;
    public static int overview_end_hint = R.string.overview_end_hint;
    public static int overview_end_hint_empty = R.string.overview_end_hint_empty;
    public static int overview_end_message = R.string.overview_end_message;
    public static int overview_end_title = R.string.overview_end_title;
    public static int p = R.string.p;
    public static int P2 = R.string.P2;
    public static int P3 = R.string.P3;
    public static int P7 = R.string.P7;
    public static int pack_dialog_check_label = R.string.pack_dialog_check_label;
    public static int pack_dialog_conditions = R.string.pack_dialog_conditions;
    public static int pack_dialog_description = R.string.pack_dialog_description;
    public static int pack_dialog_details = R.string.pack_dialog_details;
    public static int pack_dialog_footer = R.string.pack_dialog_footer;
    public static int pack_dialog_toggle_label = R.string.pack_dialog_toggle_label;
    public static int pack_question_count = R.string.pack_question_count;
    public static int package_deleted = R.string.package_deleted;
    public static int package_failure = R.string.package_failure;
    public static int package_success = R.string.package_success;
    public static int package_success_path = R.string.package_success_path;
    public static int packages_deleted = R.string.packages_deleted;
    public static int paid_plan_info = R.string.paid_plan_info;
    public static int payment_notice_available = R.string.payment_notice_available;
    public static int payment_notice_unavailable = R.string.payment_notice_unavailable;
    public static int Pb = R.string.Pb;
    public static int Pc = R.string.Pc;
    public static int pe = R.string.pe;
    public static int percentageLabel = R.string.percentageLabel;
    public static int percentageUnknown = R.string.percentageUnknown;
    public static int perfectScoreMessage = R.string.perfectScoreMessage;
    public static int perfectScoreTitle = R.string.perfectScoreTitle;
    public static int permission_denied = R.string.permission_denied;
    /**
     * PERMISSION_MULTI_MESSAGE and PERMISSION_SINGLE_MESSAGE are plain ids. This class holds no
     * logic that chooses between them, so the caller picks one based on how many permissions it
     * asks for.
     */
    public static int PERMISSION_MULTI_MESSAGE = R.string.PERMISSION_MULTI_MESSAGE;
    public static int PERMISSION_SINGLE_MESSAGE = R.string.PERMISSION_SINGLE_MESSAGE;
    public static int Pi = R.string.Pi;
    public static int picture_description = R.string.picture_description;
    public static int picture_edit = R.string.picture_edit;
    public static int picture_title = R.string.picture_title;
    public static int picture_title_again = R.string.picture_title_again;
    public static int plan_summary = R.string.plan_summary;
    public static int play_description = R.string.play_description;
    public static int play_description_empty = R.string.play_description_empty;
    public static int play_mode_default = R.string.play_mode_default;
    public static int play_mode_default_name = R.string.play_mode_default_name;
    public static int play_mode_other = R.string.play_mode_other;
    public static int play_mode_other_name = R.string.play_mode_other_name;
    public static int play_mode_target_description = R.string.play_mode_target_description;
    public static int play_mode_target_title = R.string.play_mode_target_title;
    public static int play_title = R.string.play_title;
    public static int play_title_again = R.string.play_title_again;
    public static int playModeCautionMessage = R.string.playModeCautionMessage;
    public static int playModeExercise = R.string.playModeExercise;
    public static int playModeQuiz = R.string.playModeQuiz;
    public static int please_wait = R.string.please_wait;
    public static int Pm = R.string.Pm;
    public static int pm = R.string.pm;
    public static int po = R.string.po;
    /**
     * point_singular and points_plural are two separate ids. This class offers no plural
     * selection, so any choice between them happens wherever they are read.
     */
    public static int point_singular = R.string.point_singular;
    public static int points_balance = R.string.points_balance;
    public static int points_credited = R.string.points_credited;
    public static int points_earn_info = R.string.points_earn_info;
    public static int points_feature_cost = R.string.points_feature_cost;
    public static int points_new_instance_cost = R.string.points_new_instance_cost;
    public static int points_plural = R.string.points_plural;
    public static int points_unlock_cost = R.string.points_unlock_cost;
    public static int points_unlock_feature_intro = R.string.points_unlock_feature_intro;
    public static int points_unlock_intro = R.string.points_unlock_intro;
    public static int points_unlock_item_intro = R.string.points_unlock_item_intro;
    public static int Pq = R.string.Pq;
    /**
     * Premium, capitalized, is a field apart from the lower-case premium_ and premiumDialog names
     * that follow. Case-insensitive sorting is what places it at the head of that group.
     */
    public static int Premium = R.string.Premium;
    public static int premium_expired = R.string.premium_expired;
    public static int premium_feature_locked_notice = R.string.premium_feature_locked_notice;
    public static int premium_feature_required = R.string.premium_feature_required;
    public static int premium_feature_title = R.string.premium_feature_title;
    public static int premium_features_info = R.string.premium_features_info;
    public static int premium_loading_products = R.string.premium_loading_products;
    public static int premium_player_locking_accepted = R.string.premium_player_locking_accepted;
    public static int premium_player_locking_message = R.string.premium_player_locking_message;
    public static int premium_player_locking_title = R.string.premium_player_locking_title;
    public static int premium_player_settings_notice = R.string.premium_player_settings_notice;
    public static int premium_player_settings_renew_message = R.string.premium_player_settings_renew_message;
    public static int premium_player_settings_title = R.string.premium_player_settings_title;
    public static int premium_player_settings_trial_message = R.string.premium_player_settings_trial_message;
    public static int premium_player_settings_upgrade_message = R.string.premium_player_settings_upgrade_message;
    public static int premium_points = R.string.premium_points;
    public static int premium_points_title = R.string.premium_points_title;
    public static int premium_required_message = R.string.premium_required_message;
    public static int premium_required_title = R.string.premium_required_title;
    public static int premium_trial_ended_message = R.string.premium_trial_ended_message;
    public static int premium_trial_ended_title = R.string.premium_trial_ended_title;
    /**
     * premiumDialogCanceledToast comes after the premium_ names because the underscore sorts
     * before lower-case letters when the names are compared.
     */
    public static int premiumDialogCanceledToast = R.string.premiumDialogCanceledToast;
    public static int premiumDialogUnavailableToast = R.string.premiumDialogUnavailableToast;
    public static int premiumPantry = R.string.premiumPantry;
    public static int preview_message = R.string.preview_message;
    public static int preview_title = R.string.preview_title;
    public static int previous = R.string.previous;
    public static int price_details_format = R.string.price_details_format;
    public static int primary_description = R.string.primary_description;
    public static int primary_title = R.string.primary_title;
    public static int primeImportDialogMessage = R.string.primeImportDialogMessage;
    public static int primeImportDialogTitle = R.string.primeImportDialogTitle;
    public static int primeImportNegativeButton = R.string.primeImportNegativeButton;
    public static int primeImportPositiveButton = R.string.primeImportPositiveButton;
    public static int products_message = R.string.products_message;
    public static int products_title = R.string.products_title;
    public static int progressMessage = R.string.progressMessage;
    public static int protectionDialogMessage = R.string.protectionDialogMessage;
    public static int protectionDialogTitle = R.string.protectionDialogTitle;
    public static int protectionDialogWarning = R.string.protectionDialogWarning;
    public static int protectionRemovalFailed = R.string.protectionRemovalFailed;
    public static int purchase_cancelled = R.string.purchase_cancelled;
    public static int purchase_preparing = R.string.purchase_preparing;
    public static int purchase_processing = R.string.purchase_processing;
    public static int purchase_starting = R.string.purchase_starting;
    public static int purchase_terms = R.string.purchase_terms;
    public static int Q = R.string.Q;
    public static int Q0 = R.string.Q0;
    public static int Q1 = R.string.Q1;
    public static int q4 = R.string.q4;
    public static int Qb = R.string.Qb;
    public static int qcm_type_usage_label = R.string.qcm_type_usage_label;
    public static int qcmFilesTitle = R.string.qcmFilesTitle;
    public static int qe = R.string.qe;
    public static int Qg = R.string.Qg;
    public static int Qi = R.string.Qi;
    public static int qm = R.string.qm;
    public static int quizModeCautionTitle = R.string.quizModeCautionTitle;
    public static int quizModeName = R.string.quizModeName;
    public static int r0 = R.string.r0;
    public static int R0 = R.string.R0;
    public static int Ra = R.string.Ra;
    public static int random_description = R.string.random_description;
    public static int random_title = R.string.random_title;
    public static int rate_description = R.string.rate_description;
    public static int rate_title = R.string.rate_title;
    public static int rateAppActionLabel = R.string.rateAppActionLabel;
    public static int rateAppRequestMessage = R.string.rateAppRequestMessage;
    public static int Rb = R.string.Rb;
    public static int re = R.string.re;
    public static int recovered_file_title = R.string.recovered_file_title;
    public static int recovery_failed = R.string.recovery_failed;
    public static int recovery_file_deleted = R.string.recovery_file_deleted;
    public static int recovery_notice_checkbox = R.string.recovery_notice_checkbox;
    public static int recovery_notice_link = R.string.recovery_notice_link;
    public static int recovery_notice_message = R.string.recovery_notice_message;
    public static int recovery_notice_ok = R.string.recovery_notice_ok;
    public static int recovery_notice_title = R.string.recovery_notice_title;
    public static int recovery_succeeded = R.string.recovery_succeeded;
    public static int remember_choice = R.string.remember_choice;
    public static int remove_icon_title = R.string.remove_icon_title;
    public static int remove_patch_description = R.string.remove_patch_description;
    public static int remove_patch_title = R.string.remove_patch_title;
    public static int rename = R.string.rename;
    public static int rename_done_message = R.string.rename_done_message;
    public static int rename_failed_format = R.string.rename_failed_format;
    public static int rename_failed_message = R.string.rename_failed_message;
    public static int rename_file = R.string.rename_file;
    public static int rename_file_notice = R.string.rename_file_notice;
    public static int rename_label = R.string.rename_label;
    public static int rename_package = R.string.rename_package;
    public static int rename_quiz = R.string.rename_quiz;
    public static int rename_title = R.string.rename_title;
    public static int renamed = R.string.renamed;
    public static int renaming = R.string.renaming;
    public static int request_failed_title = R.string.request_failed_title;
    public static int request_trial = R.string.request_trial;
    public static int rescan_finished = R.string.rescan_finished;
    public static int resetChoices = R.string.resetChoices;
    public static int restore_choice_checkbox = R.string.restore_choice_checkbox;
    public static int restore_choice_delete = R.string.restore_choice_delete;
    public static int restore_choice_link = R.string.restore_choice_link;
    public static int restore_choice_message = R.string.restore_choice_message;
    public static int restore_choice_restore = R.string.restore_choice_restore;
    public static int restore_choice_title = R.string.restore_choice_title;
    public static int restore_location_shown = R.string.restore_location_shown;
    public static int restricted_access = R.string.restricted_access;
    public static int retake_block = R.string.retake_block;
    public static int retakeAll = R.string.retakeAll;
    public static int retakeAllCautionMessage = R.string.retakeAllCautionMessage;
    public static int retakeAllHelpMessage = R.string.retakeAllHelpMessage;
    public static int retakeFailedQuestions = R.string.retakeFailedQuestions;
    public static int retakeFailuresHelpMessage = R.string.retakeFailuresHelpMessage;
    public static int retakeFailuresHelpTitle = R.string.retakeFailuresHelpTitle;
    public static int retakeMistakesHelpMessage = R.string.retakeMistakesHelpMessage;
    public static int retakeMistakesHelpTitle = R.string.retakeMistakesHelpTitle;
    public static int retakeSucceededQuestions = R.string.retakeSucceededQuestions;
    /**
     * retry is the bare member of the five retry variants. Its place among the re names reflects
     * sorting only.
     */
    public static int retry = R.string.retry;
    public static int review = R.string.review;
    public static int reward_received_title = R.string.reward_received_title;
    public static int rewarded_on_ads = R.string.rewarded_on_ads;
    public static int rk = R.string.rk;
    public static int rm = R.string.rm;
    public static int s = R.string.s;
    public static int s0 = R.string.s0;
    public static int s5 = R.string.s5;
    public static int S9 = R.string.S9;
    public static int s9 = R.string.s9;
    public static int Sb = R.string.Sb;
    public static int scan_failed = R.string.scan_failed;
    public static int scan_retry_message = R.string.scan_retry_message;
    public static int se = R.string.se;
    public static int search = R.string.search;
    public static int see_other_plans = R.string.see_other_plans;
    public static int see_plans = R.string.see_plans;
    public static int serviceUnavailableMessage = R.string.serviceUnavailableMessage;
    public static int serviceUnavailableTitle = R.string.serviceUnavailableTitle;
    public static int share_failed_message = R.string.share_failed_message;
    public static int shareDialogAction = R.string.shareDialogAction;
    public static int shareDialogMessage = R.string.shareDialogMessage;
    public static int shareDialogTitle = R.string.shareDialogTitle;
    public static int shortcut_confirm_message = R.string.shortcut_confirm_message;
    public static int shortcut_confirm_title = R.string.shortcut_confirm_title;
    public static int shortcut_created = R.string.shortcut_created;
    public static int shortcut_failed_message = R.string.shortcut_failed_message;
    public static int shortcut_failed_title = R.string.shortcut_failed_title;
    public static int show_correction_description = R.string.show_correction_description;
    public static int show_correction_title = R.string.show_correction_title;
    public static int show_less = R.string.show_less;
    public static int show_more = R.string.show_more;
    public static int skip = R.string.skip;
    public static int sm = R.string.sm;
    public static int smart_choice_description = R.string.smart_choice_description;
    public static int smart_choice_title = R.string.smart_choice_title;
    public static int sn = R.string.sn;
    public static int standard_terms = R.string.standard_terms;
    public static int standard_version_export_info = R.string.standard_version_export_info;
    public static int standard_version_info = R.string.standard_version_info;
    public static int start_play_target_description = R.string.start_play_target_description;
    public static int start_play_target_title = R.string.start_play_target_title;
    public static int start_trial = R.string.start_trial;
    public static int startingAge = R.string.startingAge;
    public static int startingCookies = R.string.startingCookies;
    public static int startingHeader = R.string.startingHeader;
    public static int startingLegal = R.string.startingLegal;
    public static int startingPolicy = R.string.startingPolicy;
    public static int startingProgress = R.string.startingProgress;
    public static int startingRules = R.string.startingRules;
    public static int storage_access_message = R.string.storage_access_message;
    public static int storage_access_saf_message = R.string.storage_access_saf_message;
    public static int storage_access_title = R.string.storage_access_title;
    public static int storage_not_accessible = R.string.storage_not_accessible;
    public static int storage_permission_button = R.string.storage_permission_button;
    public static int storage_permission_message = R.string.storage_permission_message;
    public static int storage_permission_required = R.string.storage_permission_required;
    public static int storage_permission_title = R.string.storage_permission_title;
    public static int subject_dialog_message = R.string.subject_dialog_message;
    public static int subject_dialog_title = R.string.subject_dialog_title;
    public static int subject_duplicate_error = R.string.subject_duplicate_error;
    public static int subject_positive_button = R.string.subject_positive_button;
    public static int subject_title_hint = R.string.subject_title_hint;
    public static int subscribe = R.string.subscribe;
    public static int support_mail_subject_access_denied = R.string.support_mail_subject_access_denied;
    public static int syncStarting = R.string.syncStarting;
    /**
     * T and the single-character names around it each copy a same-named R.string entry and nothing
     * more.
     */
    public static int T = R.string.T;
    public static int t1 = R.string.t1;
    public static int T5 = R.string.T5;
    public static int tag_single_purchase = R.string.tag_single_purchase;
    public static int tag_subscription_monthly = R.string.tag_subscription_monthly;
    public static int tag_subscription_yearly = R.string.tag_subscription_yearly;
    public static int tap_target_details_description = R.string.tap_target_details_description;
    public static int tap_target_details_title = R.string.tap_target_details_title;
    public static int tap_target_first_play_description = R.string.tap_target_first_play_description;
    public static int tap_target_first_play_title = R.string.tap_target_first_play_title;
    public static int tap_target_play_mode_description = R.string.tap_target_play_mode_description;
    public static int tap_target_play_mode_title = R.string.tap_target_play_mode_title;
    public static int tap_target_start_play_description = R.string.tap_target_start_play_description;
    public static int tap_target_start_play_title = R.string.tap_target_start_play_title;
    public static int task_done_message = R.string.task_done_message;
    public static int Tb = R.string.Tb;
    public static int Tc = R.string.Tc;
    public static int temporary_licence_available = R.string.temporary_licence_available;
    public static int temporary_licence_cost = R.string.temporary_licence_cost;
    public static int temporary_licence_cost_info = R.string.temporary_licence_cost_info;
    public static int temporary_licence_info = R.string.temporary_licence_info;
    public static int termsNotAccepted = R.string.termsNotAccepted;
    public static int text_checkbox_label = R.string.text_checkbox_label;
    public static int text_error_deleting_project = R.string.text_error_deleting_project;
    public static int text_error_importing_file = R.string.text_error_importing_file;
    public static int text_error_saving_file = R.string.text_error_saving_file;
    public static int text_file_exists = R.string.text_file_exists;
    public static int text_file_imported = R.string.text_file_imported;
    public static int text_file_name_in_use = R.string.text_file_name_in_use;
    public static int text_file_saved = R.string.text_file_saved;
    public static int text_importing = R.string.text_importing;
    public static int text_loading = R.string.text_loading;
    public static int text_new_file = R.string.text_new_file;
    public static int text_please_wait = R.string.text_please_wait;
    public static int text_project_deleted = R.string.text_project_deleted;
    public static int text_workspace_permission = R.string.text_workspace_permission;
    public static int timeout_message = R.string.timeout_message;
    public static int timeout_title = R.string.timeout_title;
    public static int tip = R.string.tip;
    public static int title_access_denied = R.string.title_access_denied;
    public static int title_build_tools_expired = R.string.title_build_tools_expired;
    public static int title_build_tools_support = R.string.title_build_tools_support;
    public static int title_cancel_migration = R.string.title_cancel_migration;
    public static int title_checkbox_help = R.string.title_checkbox_help;
    /**
     * title_code_pack_10, _20 and _5 follow the same 10, 20, 5 name order as the
     * description_code_pack fields, so positions in the two groups line up by name, not by pack
     * size.
     */
    public static int title_code_pack_10 = R.string.title_code_pack_10;
    public static int title_code_pack_20 = R.string.title_code_pack_20;
    public static int title_code_pack_5 = R.string.title_code_pack_5;
    public static int title_compatibility = R.string.title_compatibility;
    public static int title_confirm = R.string.title_confirm;
    public static int title_delete_project = R.string.title_delete_project;
    public static int title_disallowed_version = R.string.title_disallowed_version;
    public static int title_error_loading_file = R.string.title_error_loading_file;
    public static int title_expired_version = R.string.title_expired_version;
    public static int title_feature_ambiance_soundtrack = R.string.title_feature_ambiance_soundtrack;
    public static int title_feature_answer_clue = R.string.title_feature_answer_clue;
    public static int title_feature_answer_eval_type = R.string.title_feature_answer_eval_type;
    public static int title_feature_case_sensitiveness = R.string.title_feature_case_sensitiveness;
    public static int title_feature_input_help = R.string.title_feature_input_help;
    public static int title_feature_picture_layout = R.string.title_feature_picture_layout;
    public static int title_feature_player_settings = R.string.title_feature_player_settings;
    public static int title_feature_proposal_images = R.string.title_feature_proposal_images;
    public static int title_feature_proposal_sounds = R.string.title_feature_proposal_sounds;
    public static int title_feature_proposals_randomization = R.string.title_feature_proposals_randomization;
    public static int title_feature_qcm_change = R.string.title_feature_qcm_change;
    public static int title_feature_reorder = R.string.title_feature_reorder;
    public static int title_feature_retake_handler = R.string.title_feature_retake_handler;
    public static int title_feature_scoring_policy = R.string.title_feature_scoring_policy;
    public static int title_feature_search = R.string.title_feature_search;
    public static int title_file_picker_hint = R.string.title_file_picker_hint;
    public static int title_import_failed = R.string.title_import_failed;
    public static int title_import_file = R.string.title_import_file;
    public static int title_integrity_failure = R.string.title_integrity_failure;
    public static int title_migration_failed = R.string.title_migration_failed;
    public static int title_migration_incomplete = R.string.title_migration_incomplete;
    public static int title_new_file = R.string.title_new_file;
    public static int title_new_release = R.string.title_new_release;
    /**
     * The five title_qcm_type fields match the five hint_qcm_type fields by suffix. Each pair is
     * two independent ids.
     */
    public static int title_qcm_type_enumerate_each = R.string.title_qcm_type_enumerate_each;
    public static int title_qcm_type_fill_in_each_blank = R.string.title_qcm_type_fill_in_each_blank;
    public static int title_qcm_type_match_each_column = R.string.title_qcm_type_match_each_column;
    public static int title_qcm_type_open = R.string.title_qcm_type_open;
    public static int title_qcm_type_put_in_order = R.string.title_qcm_type_put_in_order;
    public static int title_request_no_ads = R.string.title_request_no_ads;
    public static int title_retake_block = R.string.title_retake_block;
    public static int title_save_failed = R.string.title_save_failed;
    public static int title_shortcut_failed = R.string.title_shortcut_failed;
    public static int title_single_purchase_long = R.string.title_single_purchase_long;
    public static int title_single_purchase_short = R.string.title_single_purchase_short;
    public static int title_storage = R.string.title_storage;
    public static int title_storage_denied = R.string.title_storage_denied;
    public static int title_subscription_monthly = R.string.title_subscription_monthly;
    public static int title_subscription_yearly = R.string.title_subscription_yearly;
    public static int title_wrong_file_picked = R.string.title_wrong_file_picked;
    public static int titleAddProtection = R.string.titleAddProtection;
    public static int titleChangePassword = R.string.titleChangePassword;
    public static int titleEncryptionFailed = R.string.titleEncryptionFailed;
    public static int titleRemoveProtection = R.string.titleRemoveProtection;
    public static int titleTabFiles = R.string.titleTabFiles;
    public static int titleTabFourth = R.string.titleTabFourth;
    public static int titleTabSecondary = R.string.titleTabSecondary;
    public static int titleTabThird = R.string.titleTabThird;
    public static int tj = R.string.tj;
    public static int Tk = R.string.Tk;
    public static int to = R.string.to;
    public static int To = R.string.To;
    public static int toast_channel_opened = R.string.toast_channel_opened;
    /**
     * TOAST_CONTINUE_MESSAGE and TOAST_RETRY_MESSAGE sit among the lower-case toast_ fields
     * because case is ignored in the ordering. Their spelling carries no final modifier with it.
     */
    public static int TOAST_CONTINUE_MESSAGE = R.string.TOAST_CONTINUE_MESSAGE;
    public static int toast_downloading_apk = R.string.toast_downloading_apk;
    public static int toast_group_opened = R.string.toast_group_opened;
    public static int toast_link_failed = R.string.toast_link_failed;
    public static int toast_opening_support_mail = R.string.toast_opening_support_mail;
    public static int TOAST_RETRY_MESSAGE = R.string.TOAST_RETRY_MESSAGE;
    public static int toast_shop_opened = R.string.toast_shop_opened;
    public static int toast_update_refused = R.string.toast_update_refused;
    public static int toast_website_opened = R.string.toast_website_opened;
    public static int total_question_count_description = R.string.total_question_count_description;
    public static int total_question_count_title = R.string.total_question_count_title;
    public static int trial_days_remaining = R.string.trial_days_remaining;
    public static int trial_description_format = R.string.trial_description_format;
    public static int trial_duration_unknown = R.string.trial_duration_unknown;
    public static int trial_ended = R.string.trial_ended;
    public static int trial_ended_continue = R.string.trial_ended_continue;
    public static int trial_ended_links = R.string.trial_ended_links;
    public static int trial_ended_title = R.string.trial_ended_title;
    public static int trial_ended_with_days = R.string.trial_ended_with_days;
    public static int trial_expired_on = R.string.trial_expired_on;
    public static int trial_included_suffix = R.string.trial_included_suffix;
    public static int trial_info_message = R.string.trial_info_message;
    public static int trial_info_title = R.string.trial_info_title;
    public static int trial_not_available = R.string.trial_not_available;
    public static int trial_request_error = R.string.trial_request_error;
    public static int trial_request_failed = R.string.trial_request_failed;
    public static int trial_restored_message = R.string.trial_restored_message;
    public static int trial_restored_title = R.string.trial_restored_title;
    public static int trial_scope_full = R.string.trial_scope_full;
    public static int trial_scope_restricted = R.string.trial_scope_restricted;
    public static int trial_status_message = R.string.trial_status_message;
    public static int trial_summary_format = R.string.trial_summary_format;
    public static int trial_terms = R.string.trial_terms;
    public static int trial_tip = R.string.trial_tip;
    public static int turn_on_internet = R.string.turn_on_internet;
    public static int U = R.string.U;
    public static int U5 = R.string.U5;
    public static int u5 = R.string.u5;
    public static int U7 = R.string.U7;
    public static int Ub = R.string.Ub;
    public static int ug = R.string.ug;
    public static int uj = R.string.uj;
    public static int Uk = R.string.Uk;
    public static int unlock_features = R.string.unlock_features;
    public static int unlock_options_message = R.string.unlock_options_message;
    public static int unsupported_link = R.string.unsupported_link;
    public static int untitled_subject = R.string.untitled_subject;
    public static int Uo = R.string.Uo;
    public static int updated_on = R.string.updated_on;
    public static int updateInfoCheckbox = R.string.updateInfoCheckbox;
    public static int updateInfoNotice = R.string.updateInfoNotice;
    /**
     * The updateSlide fields run 1, 2, 2Early, 3, 4 in name order. updateSlide2EarlyDescription
     * has no Early title partner among them.
     */
    public static int updateSlide1Description = R.string.updateSlide1Description;
    public static int updateSlide1Title = R.string.updateSlide1Title;
    public static int updateSlide2Description = R.string.updateSlide2Description;
    public static int updateSlide2EarlyDescription = R.string.updateSlide2EarlyDescription;
    public static int updateSlide2Title = R.string.updateSlide2Title;
    public static int updateSlide3Description = R.string.updateSlide3Description;
    public static int updateSlide3Title = R.string.updateSlide3Title;
    public static int updateSlide4Description = R.string.updateSlide4Description;
    public static int updateSlide4Title = R.string.updateSlide4Title;
    public static int upgrade_to_unlock = R.string.upgrade_to_unlock;
    public static int upload_message = R.string.upload_message;
    public static int upload_title = R.string.upload_title;
    public static int Uq = R.string.Uq;
    public static int usage_limit_message = R.string.usage_limit_message;
    public static int usage_limit_title = R.string.usage_limit_title;
    public static int v = R.string.v;
    public static int V = R.string.V;
    public static int V0 = R.string.V0;
    public static int v4 = R.string.v4;
    public static int V6 = R.string.V6;
    public static int ve = R.string.ve;
    public static int Vg = R.string.Vg;
    public static int view_plans = R.string.view_plans;
    public static int Vk = R.string.Vk;
    public static int vp = R.string.vp;
    public static int Vp = R.string.Vp;
    public static int vq = R.string.vq;
    public static int w = R.string.w;
    public static int W2 = R.string.W2;
    public static int w3 = R.string.w3;
    public static int W7 = R.string.W7;
    public static int watch_ad = R.string.watch_ad;
    public static int watch_ad_to_earn_points = R.string.watch_ad_to_earn_points;
    public static int we = R.string.we;
    public static int web_image_crop_message = R.string.web_image_crop_message;
    public static int web_image_crop_title = R.string.web_image_crop_title;
    public static int welcomeSlideDescription = R.string.welcomeSlideDescription;
    public static int welcomeSlideTitle = R.string.welcomeSlideTitle;
    public static int wi = R.string.wi;
    public static int wo = R.string.wo;
    public static int workspace_setup_hint = R.string.workspace_setup_hint;
    public static int workspace_title = R.string.workspace_title;
    public static int workspace_unavailable = R.string.workspace_unavailable;
    public static int wp = R.string.wp;
    public static int x0 = R.string.x0;
    public static int X2 = R.string.X2;
    public static int x3 = R.string.x3;
    public static int X6 = R.string.X6;
    public static int xa = R.string.xa;
    public static int xc = R.string.xc;
    public static int xe = R.string.xe;
    public static int Y0 = R.string.Y0;
    public static int y4 = R.string.y4;
    public static int y5 = R.string.y5;
    public static int ye = R.string.ye;
    /**
     * year copies R.string.year; monthLabel has no year counterpart in this class.
     */
    public static int year = R.string.year;
    public static int yearly_price_details_format = R.string.yearly_price_details_format;
    public static int yes = R.string.yes;
    public static int yk = R.string.yk;
    public static int yn = R.string.yn;
    public static int Yp = R.string.Yp;
    public static int Z = R.string.Z;
    public static int Z0 = R.string.Z0;
    public static int z0 = R.string.z0;
    public static int Z1 = R.string.Z1;
    public static int z4 = R.string.z4;
    public static int Z5 = R.string.Z5;
    public static int z5 = R.string.z5;
    public static int Z6 = R.string.Z6;
    public static int z9 = R.string.z9;
    public static int zc = R.string.zc;
    public static int ze = R.string.ze;
    public static int Zf = R.string.Zf;
    public static int Zp = R.string.Zp;
    /**
     * After Zp the alphabetical order stops, and the fields from here on follow no name order.
     * They are still initialized last, because static initializers run in file order.
     */
    public static int trial_features_open = R.string.trial_features_open;
    public static int trial_plans_link = R.string.trial_plans_link;
    /**
     * limitation_plan_format is initialized after every earlier field. No initializer here reads
     * another StringResources field, so that order does not change any value.
     */
    public static int limitation_plan_format = R.string.limitation_plan_format;
    /**
     * The licence_ fields in this tail are a separate group from the licence_ fields in the
     * alphabetical run. A search by the licence_ prefix finds both groups.
     */
    public static int licence_details = R.string.licence_details;
    public static int licence_lifetime = R.string.licence_lifetime;
    public static int licence_expires_on = R.string.licence_expires_on;
    public static int licence_manage_link = R.string.licence_manage_link;
    public static int licence_expired_notice = R.string.licence_expired_notice;
    public static int licence_codes_title = R.string.licence_codes_title;
    public static int licence_codes_message = R.string.licence_codes_message;
    /**
     * features_summary_title and features_summary_title_many are two fields. Choosing between them
     * is left to the caller, since this class has no selection logic.
     */
    public static int features_summary_title = R.string.features_summary_title;
    public static int features_summary_title_many = R.string.features_summary_title_many;
    public static int feature_used_mark = R.string.feature_used_mark;
    /**
     * The four open_in_place fields cover a title, a message and two buttons, as their suffixes
     * say, and each copies its own R.string entry.
     */
    public static int open_in_place_title = R.string.open_in_place_title;
    public static int open_in_place_message = R.string.open_in_place_message;
    public static int open_in_place_positive = R.string.open_in_place_positive;
    public static int open_in_place_negative = R.string.open_in_place_negative;
    /**
     * The qna_ fields appear only in this tail, so scanning the Q names of the alphabetical run
     * will miss them.
     */
    public static int qna_edit_title = R.string.qna_edit_title;
    public static int qna_edit_hint = R.string.qna_edit_hint;
    public static int qna_no_questions = R.string.qna_no_questions;
    /**
     * compat_no_patch also sits only in this tail, apart from the compat names in the alphabetical
     * run above.
     */
    public static int compat_no_patch = R.string.compat_no_patch;
    /**
     * The profile_ fields form the last group of the class. Each one copies its own R.string entry
     * when the class is initialized.
     */
    public static int profile_title = R.string.profile_title;
    public static int profile_display_name = R.string.profile_display_name;
    public static int profile_first_name = R.string.profile_first_name;
    public static int profile_email = R.string.profile_email;
    public static int profile_website = R.string.profile_website;
    public static int profile_bibliography = R.string.profile_bibliography;
    public static int profile_exposed = R.string.profile_exposed;
    public static int profile_saved = R.string.profile_saved;
    /**
     * The last field in the class. Adding a field anywhere changes no existing value, because each
     * initializer reads only its own literal or R.string entry.
     */
    public static int profile_sign_in_first = R.string.profile_sign_in_first;
}
