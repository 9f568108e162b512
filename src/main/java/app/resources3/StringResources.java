package app.resources3;

/**
 * Android string resource identifiers.
 */
public abstract class StringResources
{
    /**
     * Every field holds an Android resource id and is named STRING_ followed by its own decimal
     * value. A new field keeps that rule, so the name alone shows the id it carries. Java forbids
     * two fields with the same name in one class, so this rule also means no two fields here share
     * a value. Declaration order runs in repeating ascending runs rather than one sorted sequence.
     * Nothing depends on the order, since every field is read by name. The fields are static but
     * not final, so they are not constant expressions. A switch over them needs if/else
     * comparisons instead of case labels, and each read loads the current field value at run time.
     */
    public static int STRING_2131951685 = 2131951685;

    /**
     * 2131951767 is 0x7F130097: the same package and type bytes as the field above, entry 0x0097,
     * which is 151. Only the low 16 bits differ between fields of this class.
     */
    public static int STRING_2131951767 = 2131951767;

    public static int STRING_2131951851 = 2131951851;

    public static int STRING_2131951972 = 2131951972;

    public static int STRING_2131952138 = 2131952138;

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

    /**
     * This is the largest value in the class. 2131953996 is 0x7F13094C, entry 2380. Every field
     * therefore lies between 0x7F13001B and 0x7F13094C. The high byte 0x7F leaves the int sign bit
     * clear, so every value is positive and fits in an int.
     */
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

    /**
     * This run holds one field fewer than the runs before it. Runs have no meaning for lookups, so
     * their lengths need not match.
     */
    public static int STRING_2131951716 = 2131951716;

    public static int STRING_2131951800 = 2131951800;

    public static int STRING_2131951880 = 2131951880;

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
     * This is the smallest value in the class. 2131951643 is 0x7F13001B, entry 27.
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
     * An id passed to Resources.getString must exist in the resource table loaded at run time. If
     * it does not, the call throws Resources.NotFoundException instead of returning a string.
     */
    public static int STRING_2131953955 = 2131953955;
    public static int appName = R.string.appName;
    public static int tosClosed = R.string.tosClosed;
}
