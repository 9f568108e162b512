package app.resources3;

/**
 * These are plain static ints, not final, so they are not compile-time constants. Each read loads
 * the field's current value, and none can serve as a switch case label. Every field shares package
 * byte 0x7F and type byte 0x09. For example, 0x7F09003B is type 0x09, entry 0x003B. Sorted by id,
 * the names run a to z and A to Z with no suffix, then the same letters with suffix 0, 1, 2, 3, 4
 * and finally 5. Each group ascends with the letter but skips entries, so an id cannot be computed
 * from a neighbour.
 */
public abstract class StringIds {
	/**
	 * Names without a suffix span entries 0x003B to 0x009A, from string_a to string_Z.
	 */
	public static int string_a = 0x7F09003B;
	/**
	 * Suffix 0 names span entries 0x00A3 to 0x00F1.
	 */
	public static int string_a0 = 0x7F0900A3;
	/**
	 * Suffix 1 names span entries 0x00F2 to 0x01D5. string_a1 at 0x00F2 directly follows string_Z0
	 * at 0x00F1.
	 */
	public static int string_a1 = 0x7F0900F2;
	/**
	 * Suffix 2 names span entries 0x01DA to 0x02E6.
	 */
	public static int string_a2 = 0x7F0901DA;
	/**
	 * Suffix 3 names span entries 0x02EB to 0x03F6.
	 */
	public static int string_a3 = 0x7F0902EB;
	/**
	 * Suffix 4 names span entries 0x03F8 to 0x045A.
	 */
	public static int string_a4 = 0x7F0903F8;
	/**
	 * Suffix 5 names span entries 0x045B to 0x0495 and exist only for a through l. string_a5 at
	 * 0x045B directly follows string_Z4 at 0x045A.
	 */
	public static int string_a5 = 0x7F09045B;
	public static int string_b = 0x7F09003C;
	public static int string_b0 = 0x7F0900A4;
	public static int string_b1 = 0x7F0900F3;
	public static int string_b2 = 0x7F0901DB;
	public static int string_b3 = 0x7F0902EC;
	public static int string_b4 = 0x7F0903F9;
	public static int string_b5 = 0x7F09045C;
	public static int string_c = 0x7F09003D;
	public static int string_c0 = 0x7F0900A5;
	public static int string_c1 = 0x7F0900F7;
	public static int string_c2 = 0x7F0901F3;
	public static int string_c3 = 0x7F0902ED;
	public static int string_c4 = 0x7F0903FA;
	public static int string_c5 = 0x7F09045D;
	public static int string_d = 0x7F090045;
	public static int string_d0 = 0x7F0900A6;
	public static int string_d1 = 0x7F090105;
	public static int string_d2 = 0x7F0901F4;
	public static int string_d3 = 0x7F0902EE;
	public static int string_d4 = 0x7F0903FB;
	public static int string_d5 = 0x7F090474;
	public static int string_e = 0x7F090048;
	public static int string_e0 = 0x7F0900A7;
	public static int string_e1 = 0x7F090106;
	public static int string_e2 = 0x7F0901F7;
	public static int string_e3 = 0x7F0902F0;
	public static int string_e4 = 0x7F0903FC;
	public static int string_e5 = 0x7F09047C;
	public static int string_f = 0x7F090049;
	public static int string_f0 = 0x7F0900A8;
	public static int string_f1 = 0x7F09010D;
	public static int string_f2 = 0x7F090203;
	public static int string_f3 = 0x7F0902F1;
	public static int string_f4 = 0x7F0903FD;
	public static int string_f5 = 0x7F09047D;
	public static int string_g = 0x7F090058;
	public static int string_g0 = 0x7F0900AA;
	public static int string_g1 = 0x7F090111;
	public static int string_g2 = 0x7F090210;
	public static int string_g3 = 0x7F0902F3;
	public static int string_g4 = 0x7F0903FE;
	public static int string_g5 = 0x7F09047F;
	public static int string_h = 0x7F09005C;
	public static int string_h0 = 0x7F0900AB;
	public static int string_h1 = 0x7F090123;
	public static int string_h2 = 0x7F09021C;
	public static int string_h3 = 0x7F0902F4;
	public static int string_h4 = 0x7F0903FF;
	public static int string_h5 = 0x7F090489;
	public static int string_i = 0x7F09005D;
	public static int string_i0 = 0x7F0900AC;
	public static int string_i1 = 0x7F09012E;
	public static int string_i2 = 0x7F09021E;
	public static int string_i3 = 0x7F0902F5;
	public static int string_i4 = 0x7F090400;
	public static int string_i5 = 0x7F09048A;
	public static int string_j = 0x7F09005E;
	public static int string_j0 = 0x7F0900AD;
	public static int string_j1 = 0x7F09012F;
	public static int string_j2 = 0x7F09021F;
	public static int string_j3 = 0x7F0902F6;
	public static int string_j4 = 0x7F090401;
	public static int string_j5 = 0x7F09048B;
	public static int string_k = 0x7F09005F;
	public static int string_k0 = 0x7F0900AE;
	public static int string_k1 = 0x7F090133;
	public static int string_k2 = 0x7F090220;
	public static int string_k3 = 0x7F0902F7;
	public static int string_k4 = 0x7F090402;
	public static int string_k5 = 0x7F09048C;
	public static int string_l = 0x7F090061;
	public static int string_l0 = 0x7F0900B1;
	public static int string_l1 = 0x7F090134;
	public static int string_l2 = 0x7F090221;
	public static int string_l3 = 0x7F0902F8;
	public static int string_l4 = 0x7F090403;
	public static int string_l5 = 0x7F090495;
	public static int string_m = 0x7F090062;
	public static int string_m0 = 0x7F0900B2;
	public static int string_m1 = 0x7F090136;
	public static int string_m2 = 0x7F090225;
	public static int string_m3 = 0x7F0902F9;
	public static int string_m4 = 0x7F090404;
	/**
	 * From m onward there is no suffix 5 name, so each letter has six fields instead of seven.
	 */
	public static int string_n = 0x7F09006A;
	public static int string_n0 = 0x7F0900B6;
	public static int string_n1 = 0x7F090137;
	public static int string_n2 = 0x7F090226;
	public static int string_n3 = 0x7F0902FA;
	public static int string_n4 = 0x7F090405;
	public static int string_o = 0x7F09006B;
	public static int string_o0 = 0x7F0900B7;
	public static int string_o1 = 0x7F090138;
	public static int string_o2 = 0x7F090227;
	public static int string_o3 = 0x7F090302;
	public static int string_o4 = 0x7F090406;
	public static int string_p = 0x7F09006C;
	public static int string_p0 = 0x7F0900BA;
	public static int string_p1 = 0x7F090139;
	public static int string_p2 = 0x7F090229;
	public static int string_p3 = 0x7F090303;
	public static int string_p4 = 0x7F090409;
	public static int string_q = 0x7F09006D;
	public static int string_q0 = 0x7F0900BB;
	public static int string_q1 = 0x7F09013A;
	public static int string_q2 = 0x7F09022E;
	public static int string_q3 = 0x7F090307;
	public static int string_q4 = 0x7F09040A;
	public static int string_r = 0x7F09006E;
	public static int string_r0 = 0x7F0900BF;
	public static int string_r1 = 0x7F09013B;
	public static int string_r2 = 0x7F090230;
	public static int string_r3 = 0x7F090325;
	public static int string_r4 = 0x7F09040B;
	public static int string_s = 0x7F09006F;
	public static int string_s0 = 0x7F0900C0;
	public static int string_s1 = 0x7F09013C;
	public static int string_s2 = 0x7F09023D;
	public static int string_s3 = 0x7F090326;
	public static int string_s4 = 0x7F09040C;
	public static int string_t = 0x7F090073;
	public static int string_t0 = 0x7F0900C2;
	public static int string_t1 = 0x7F09013D;
	public static int string_t2 = 0x7F090249;
	public static int string_t3 = 0x7F090327;
	public static int string_t4 = 0x7F090410;
	public static int string_u = 0x7F090075;
	public static int string_u0 = 0x7F0900C4;
	public static int string_u1 = 0x7F09013F;
	public static int string_u2 = 0x7F090251;
	public static int string_u3 = 0x7F09032C;
	public static int string_u4 = 0x7F090411;
	public static int string_v = 0x7F090076;
	public static int string_v0 = 0x7F0900C5;
	public static int string_v1 = 0x7F090140;
	public static int string_v2 = 0x7F090252;
	public static int string_v3 = 0x7F09032E;
	public static int string_v4 = 0x7F090413;
	public static int string_w = 0x7F090079;
	public static int string_w0 = 0x7F0900C6;
	public static int string_w1 = 0x7F090141;
	public static int string_w2 = 0x7F090256;
	public static int string_w3 = 0x7F090339;
	public static int string_w4 = 0x7F090414;
	public static int string_x = 0x7F09007A;
	public static int string_x0 = 0x7F0900C8;
	public static int string_x1 = 0x7F090143;
	public static int string_x2 = 0x7F090257;
	public static int string_x3 = 0x7F09033D;
	public static int string_x4 = 0x7F090415;
	public static int string_y = 0x7F09007C;
	public static int string_y0 = 0x7F0900C9;
	public static int string_y1 = 0x7F090144;
	public static int string_y2 = 0x7F090258;
	public static int string_y3 = 0x7F09033F;
	public static int string_y4 = 0x7F090416;
	public static int string_z = 0x7F09007D;
	public static int string_z0 = 0x7F0900CA;
	public static int string_z1 = 0x7F090145;
	public static int string_z2 = 0x7F090259;
	public static int string_z3 = 0x7F090341;
	public static int string_z4 = 0x7F090417;
	public static int string_A = 0x7F09007E;
	public static int string_A0 = 0x7F0900CB;
	public static int string_A1 = 0x7F09014A;
	public static int string_A2 = 0x7F09025B;
	public static int string_A3 = 0x7F090342;
	public static int string_A4 = 0x7F090419;
	public static int string_B = 0x7F090080;
	public static int string_B0 = 0x7F0900CC;
	public static int string_B1 = 0x7F09014C;
	public static int string_B2 = 0x7F09025E;
	public static int string_B3 = 0x7F090343;
	public static int string_B4 = 0x7F09041A;
	public static int string_C = 0x7F090081;
	public static int string_C0 = 0x7F0900CE;
	public static int string_C1 = 0x7F09015B;
	public static int string_C2 = 0x7F090261;
	public static int string_C3 = 0x7F090344;
	public static int string_C4 = 0x7F09041B;
	public static int string_D = 0x7F090082;
	public static int string_D0 = 0x7F0900CF;
	public static int string_D1 = 0x7F09015C;
	public static int string_D2 = 0x7F090262;
	public static int string_D3 = 0x7F09034B;
	public static int string_D4 = 0x7F09041C;
	public static int string_E = 0x7F090083;
	public static int string_E0 = 0x7F0900D0;
	public static int string_E1 = 0x7F090161;
	public static int string_E2 = 0x7F090264;
	public static int string_E3 = 0x7F090350;
	public static int string_E4 = 0x7F09041D;
	public static int string_F = 0x7F090084;
	public static int string_F0 = 0x7F0900D1;
	public static int string_F1 = 0x7F09016B;
	public static int string_F2 = 0x7F09026C;
	public static int string_F3 = 0x7F090354;
	public static int string_F4 = 0x7F09041E;
	public static int string_G = 0x7F090085;
	public static int string_G0 = 0x7F0900D2;
	public static int string_G1 = 0x7F090178;
	public static int string_G2 = 0x7F09026D;
	public static int string_G3 = 0x7F090363;
	public static int string_G4 = 0x7F090421;
	public static int string_H = 0x7F090086;
	public static int string_H0 = 0x7F0900D4;
	public static int string_H1 = 0x7F090179;
	public static int string_H2 = 0x7F09026F;
	public static int string_H3 = 0x7F090364;
	public static int string_H4 = 0x7F090423;
	public static int string_I = 0x7F090087;
	public static int string_I0 = 0x7F0900D5;
	public static int string_I1 = 0x7F09017C;
	public static int string_I2 = 0x7F090270;
	public static int string_I3 = 0x7F090365;
	public static int string_I4 = 0x7F090425;
	public static int string_J = 0x7F090088;
	public static int string_J0 = 0x7F0900D6;
	public static int string_J1 = 0x7F090190;
	public static int string_J2 = 0x7F090272;
	public static int string_J3 = 0x7F09038C;
	public static int string_J4 = 0x7F090427;
	public static int string_K = 0x7F090089;
	public static int string_K0 = 0x7F0900D8;
	public static int string_K1 = 0x7F090191;
	public static int string_K2 = 0x7F090276;
	public static int string_K3 = 0x7F090396;
	public static int string_K4 = 0x7F090428;
	public static int string_L = 0x7F09008A;
	public static int string_L0 = 0x7F0900D9;
	public static int string_L1 = 0x7F090199;
	public static int string_L2 = 0x7F09027A;
	public static int string_L3 = 0x7F0903A3;
	public static int string_L4 = 0x7F090429;
	public static int string_M = 0x7F09008B;
	public static int string_M0 = 0x7F0900DA;
	public static int string_M1 = 0x7F0901AD;
	public static int string_M2 = 0x7F09027B;
	public static int string_M3 = 0x7F0903AF;
	public static int string_M4 = 0x7F09042A;
	public static int string_N = 0x7F09008D;
	public static int string_N0 = 0x7F0900DB;
	public static int string_N1 = 0x7F0901B5;
	public static int string_N2 = 0x7F09027C;
	public static int string_N3 = 0x7F0903C4;
	public static int string_N4 = 0x7F09042D;
	public static int string_O = 0x7F09008E;
	public static int string_O0 = 0x7F0900DC;
	public static int string_O1 = 0x7F0901B6;
	public static int string_O2 = 0x7F090283;
	public static int string_O3 = 0x7F0903C8;
	public static int string_O4 = 0x7F09042E;
	public static int string_P = 0x7F09008F;
	public static int string_P0 = 0x7F0900E1;
	public static int string_P1 = 0x7F0901BA;
	public static int string_P2 = 0x7F090284;
	public static int string_P3 = 0x7F0903C9;
	public static int string_P4 = 0x7F09042F;
	public static int string_Q = 0x7F090090;
	public static int string_Q0 = 0x7F0900E2;
	public static int string_Q1 = 0x7F0901BB;
	public static int string_Q2 = 0x7F09028E;
	public static int string_Q3 = 0x7F0903CD;
	public static int string_Q4 = 0x7F090430;
	public static int string_R = 0x7F090091;
	public static int string_R0 = 0x7F0900E3;
	public static int string_R1 = 0x7F0901BC;
	public static int string_R2 = 0x7F090291;
	public static int string_R3 = 0x7F0903D2;
	public static int string_R4 = 0x7F090431;
	public static int string_S = 0x7F090092;
	public static int string_S0 = 0x7F0900E4;
	public static int string_S1 = 0x7F0901BE;
	public static int string_S2 = 0x7F090292;
	public static int string_S3 = 0x7F0903D4;
	public static int string_S4 = 0x7F090432;
	public static int string_T = 0x7F090093;
	public static int string_T0 = 0x7F0900E5;
	public static int string_T1 = 0x7F0901BF;
	public static int string_T2 = 0x7F090299;
	public static int string_T3 = 0x7F0903D5;
	public static int string_T4 = 0x7F090434;
	public static int string_U = 0x7F090094;
	public static int string_U0 = 0x7F0900E6;
	public static int string_U1 = 0x7F0901C1;
	public static int string_U2 = 0x7F0902DF;
	public static int string_U3 = 0x7F0903E7;
	public static int string_U4 = 0x7F090435;
	public static int string_V = 0x7F090095;
	public static int string_V0 = 0x7F0900E7;
	public static int string_V1 = 0x7F0901C2;
	public static int string_V2 = 0x7F0902E1;
	public static int string_V3 = 0x7F0903EE;
	public static int string_V4 = 0x7F090436;
	public static int string_W = 0x7F090096;
	public static int string_W0 = 0x7F0900EC;
	public static int string_W1 = 0x7F0901C3;
	public static int string_W2 = 0x7F0902E2;
	public static int string_W3 = 0x7F0903F1;
	public static int string_W4 = 0x7F090437;
	public static int string_X = 0x7F090097;
	public static int string_X0 = 0x7F0900ED;
	public static int string_X1 = 0x7F0901C4;
	public static int string_X2 = 0x7F0902E3;
	public static int string_X3 = 0x7F0903F3;
	public static int string_X4 = 0x7F090440;
	public static int string_Y = 0x7F090098;
	public static int string_Y0 = 0x7F0900EE;
	public static int string_Y1 = 0x7F0901D4;
	public static int string_Y2 = 0x7F0902E5;
	public static int string_Y3 = 0x7F0903F5;
	public static int string_Y4 = 0x7F090444;
	public static int string_Z = 0x7F09009A;
	public static int string_Z0 = 0x7F0900F1;
	public static int string_Z1 = 0x7F0901D5;
	public static int string_Z2 = 0x7F0902E6;
	public static int string_Z3 = 0x7F0903F6;
	public static int string_Z4 = 0x7F09045A;
	public static int collapsingToolbar = R.id.collapsingToolbar;
	public static int appBarLayout = R.id.appBarLayout;
	public static int toolbar = R.id.toolbar;
	public static int fab = R.id.fab;
	public static int contentText = R.id.contentText;
	public static int backButton = R.id.backButton;
}
