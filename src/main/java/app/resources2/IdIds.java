package app.resources2;

/**
 * The values lie between 2131296316 and 2131297416 and are all distinct. They are not contiguous
 * and share no range with the other tables here.
 */
public abstract class IdIds {
  /**
   * id_A through id_E are declared first, but their values 2131296367 to 2131296373 sit
   * numerically between id_z at 2131296366 and id_F at 2131296378. Code that relies on ascending
   * order must sort by value, not by declaration order.
   */
  public static int id_A = 2131296367;
  public static int id_B = 2131296368;
  public static int id_C = 2131296369;
  public static int id_D = 2131296370;
  public static int id_E = 2131296373;
  /**
   * From here on, declaration order matches ascending value. Only the five fields above break that
   * order.
   */
  public static int id_a = 2131296316;
  public static int id_b = 2131296317;
  public static int id_c = 2131296318;
  public static int id_d = 2131296319;
  public static int id_e = 2131296322;
  public static int id_f = 2131296323;
  public static int id_g = 2131296324;
  public static int id_h = 2131296325;
  public static int id_i = 2131296326;
  public static int id_j = 2131296327;
  public static int id_k = 2131296331;
  public static int id_l = 2131296332;
  public static int id_m = 2131296333;
  public static int id_n = 2131296334;
  public static int id_o = 2131296335;
  public static int id_p = 2131296336;
  public static int id_q = 2131296337;
  public static int id_r = 2131296338;
  public static int id_s = 2131296339;
  public static int id_t = 2131296340;
  public static int id_u = 2131296341;
  public static int id_v = 2131296342;
  public static int id_w = 2131296343;
  public static int id_x = 2131296347;
  public static int id_y = 2131296352;
  public static int id_z = 2131296366;
  /**
   * The numbering resumes after id_E at 2131296373 with id_F at 2131296378. Gaps such as this 5
   * are normal, so ids cannot be computed by adding to a neighbour.
   */
  public static int id_F = 2131296378;
  public static int id_G = 2131296379;
  public static int id_H = 2131296380;
  public static int id_I = 2131296385;
  public static int id_J = 2131296386;
  public static int id_K = 2131296387;
  public static int id_L = 2131296388;
  public static int id_M = 2131296395;
  public static int id_N = 2131296396;
  public static int id_O = 2131296397;
  public static int id_P = 2131296401;
  public static int id_Q = 2131296402;
  public static int id_R = 2131296403;
  public static int id_S = 2131296404;
  public static int id_T = 2131296405;
  public static int id_U = 2131296408;
  public static int id_V = 2131296413;
  public static int id_W = 2131296414;
  public static int id_X = 2131296415;
  public static int id_Y = 2131296416;
  public static int id_Z = 2131296418;
  /**
   * Once the single letters run out, the names take a digit suffix, a0 after Z and a1 after Z0.
   * The suffix marks position in the sequence, not a separate group.
   */
  public static int id_a0 = 2131296419;
  public static int id_b0 = 2131296420;
  public static int id_c0 = 2131296421;
  public static int id_d0 = 2131296429;
  public static int id_e0 = 2131296430;
  public static int id_f0 = 2131296431;
  public static int id_g0 = 2131296432;
  public static int id_h0 = 2131296433;
  public static int id_i0 = 2131296435;
  public static int id_j0 = 2131296436;
  public static int id_k0 = 2131296437;
  public static int id_l0 = 2131296439;
  public static int id_m0 = 2131296449;
  public static int id_n0 = 2131296464;
  public static int id_o0 = 2131296465;
  public static int id_p0 = 2131296466;
  public static int id_q0 = 2131296467;
  public static int id_r0 = 2131296469;
  public static int id_s0 = 2131296471;
  public static int id_t0 = 2131296476;
  public static int id_u0 = 2131296477;
  public static int id_v0 = 2131296478;
  public static int id_w0 = 2131296479;
  public static int id_x0 = 2131296481;
  public static int id_y0 = 2131296493;
  public static int id_z0 = 2131296497;
  public static int id_A0 = 2131296498;
  public static int id_B0 = 2131296499;
  public static int id_C0 = 2131296522;
  public static int id_D0 = 2131296523;
  public static int id_E0 = 2131296540;
  public static int id_F0 = 2131296557;
  public static int id_G0 = 2131296589;
  public static int id_H0 = 2131296618;
  public static int id_I0 = 2131296619;
  public static int id_J0 = 2131296620;
  public static int id_K0 = 2131296621;
  public static int id_L0 = 2131296623;
  public static int id_M0 = 2131296685;
  public static int id_N0 = 2131296686;
  public static int id_O0 = 2131296696;
  public static int id_P0 = 2131296697;
  public static int id_Q0 = 2131296698;
  public static int id_R0 = 2131296705;
  public static int id_S0 = 2131296706;
  public static int id_T0 = 2131296709;
  public static int id_U0 = 2131296710;
  public static int id_V0 = 2131296711;
  public static int id_W0 = 2131296712;
  public static int id_X0 = 2131296715;
  public static int id_Y0 = 2131296723;
  public static int id_Z0 = 2131296724;
  public static int id_a1 = 2131296731;
  public static int id_b1 = 2131296801;
  public static int id_c1 = 2131296806;
  public static int id_d1 = 2131296821;
  public static int id_e1 = 2131296834;
  public static int id_f1 = 2131296839;
  public static int id_g1 = 2131296840;
  public static int id_h1 = 2131296842;
  public static int id_i1 = 2131296843;
  public static int id_j1 = 2131296846;
  public static int id_k1 = 2131296847;
  public static int id_l1 = 2131296860;
  public static int id_m1 = 2131296861;
  public static int id_n1 = 2131296863;
  public static int id_o1 = 2131296864;
  public static int id_p1 = 2131296869;
  public static int id_q1 = 2131296870;
  public static int id_r1 = 2131296871;
  public static int id_s1 = 2131296872;
  public static int id_t1 = 2131296873;
  public static int id_u1 = 2131296874;
  public static int id_v1 = 2131296875;
  public static int id_w1 = 2131296883;
  public static int id_x1 = 2131296884;
  public static int id_y1 = 2131296885;
  public static int id_z1 = 2131296887;
  public static int id_A1 = 2131296891;
  public static int id_B1 = 2131296892;
  public static int id_C1 = 2131296909;
  public static int id_D1 = 2131296917;
  public static int id_E1 = 2131296948;
  public static int id_F1 = 2131297026;
  public static int id_G1 = 2131297031;
  public static int id_H1 = 2131297071;
  public static int id_I1 = 2131297086;
  public static int id_J1 = 2131297101;
  public static int id_K1 = 2131297104;
  public static int id_L1 = 2131297105;
  public static int id_M1 = 2131297112;
  public static int id_N1 = 2131297117;
  public static int id_O1 = 2131297118;
  public static int id_P1 = 2131297124;
  public static int id_Q1 = 2131297134;
  public static int id_R1 = 2131297151;
  public static int id_S1 = 2131297165;
  public static int id_T1 = 2131297166;
  public static int id_U1 = 2131297167;
  public static int id_V1 = 2131297226;
  public static int id_W1 = 2131297227;
  public static int id_X1 = 2131297228;
  public static int id_Y1 = 2131297230;
  public static int id_Z1 = 2131297231;
  public static int id_a2 = 2131297232;
  public static int id_b2 = 2131297233;
  public static int id_c2 = 2131297265;
  public static int id_d2 = 2131297266;
  public static int id_e2 = 2131297268;
  public static int id_f2 = 2131297271;
  public static int id_g2 = 2131297272;
  public static int id_h2 = 2131297280;
  public static int id_i2 = 2131297286;
  public static int id_j2 = 2131297287;
  public static int id_k2 = 2131297288;
  public static int id_l2 = 2131297291;
  public static int id_m2 = 2131297293;
  public static int id_n2 = 2131297294;
  public static int id_o2 = 2131297295;
  public static int id_p2 = 2131297296;
  public static int id_q2 = 2131297297;
  public static int id_r2 = 2131297298;
  public static int id_s2 = 2131297303;
  public static int id_t2 = 2131297304;
  public static int id_u2 = 2131297311;
  public static int id_v2 = 2131297312;
  public static int id_w2 = 2131297316;
  public static int id_x2 = 2131297318;
  public static int id_y2 = 2131297323;
  public static int id_z2 = 2131297327;
  public static int id_A2 = 2131297335;
  public static int id_B2 = 2131297346;
  public static int id_C2 = 2131297347;
  public static int id_D2 = 2131297362;
  public static int id_E2 = 2131297390;
  public static int id_F2 = 2131297396;
  public static int id_G2 = 2131297397;
  public static int id_H2 = 2131297398;
  public static int id_I2 = 2131297416;
}
