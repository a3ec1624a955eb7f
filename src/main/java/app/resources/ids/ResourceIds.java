/*
 * Defines a fixed table of named int values and int arrays, with no methods and no logic of its
 * own. The scalar fields are compile-time constants, so javac copies each value into every class
 * that reads it, and changing one here only takes effect in readers once they are recompiled. The
 * array fields are built when ResourceIds is initialized and are read through the shared field, so
 * the JVM runs that initialization before the first array access. Many scalar names share a value,
 * and several arrays share elements or whole contents, so neither a number nor an array's contents
 * points back to one field.
 */
package app.resources.ids;

/**
 * Declared final with only static fields and no constructor of its own, so it cannot be
 * subclassed, and the compiler-supplied public no-argument constructor yields an instance with no
 * state. Values are assigned field by field rather than by any formula, so a field's value cannot
 * be worked out from its name or from its neighbours.
 */
public final class ResourceIds {
  /**
   * Equal values recur across unrelated names: RES_A0 is 12, and so are RES_B2, RES_F6, RES_W0,
   * RES_W6, RES_f6 and RES_x3. Because these are constant expressions, using any two of them as
   * case labels in one switch is a duplicate-label compile error, and a runtime 12 cannot be
   * traced back to one field.
   */
  public static final int RES_A0 = 12;

  /**
   * The 1-suffixed names from RES_A1 to RES_G1 run 0 to 6, but RES_I1 starts again at 0, as do
   * RES_M1 and RES_P1. Assuming one continuous sequence across letters, for example RES_I1 ==
   * RES_G1 + 1, would expect 7 where the value is 0.
   */
  public static final int RES_A1 = 0;

  public static final int RES_A2 = 11;

  public static final int RES_A3 = 15;

  /**
   * The 5-suffixed uppercase run starts at 1 here rather than 0 and climbs to 7 at RES_G5, after
   * which RES_P5 resets to 0. So RES_A5 shares the value 1 with RES_B1, RES_F and RES_R.
   */
  public static final int RES_A5 = 1;

  public static final int RES_A6 = 6;

  /**
   * RES_A7 through RES_M7 step by one from 42 to 54, but RES_N7 is 57, so 55 and 56 are absent
   * from this run. Deriving a 7-suffixed value by adding one to the previous letter's value only
   * holds up to RES_M7.
   */
  public static final int RES_A7 = 42;

  public static final int RES_B0 = 13;

  public static final int RES_B1 = 1;

  public static final int RES_B2 = 12;

  public static final int RES_B3 = 16;

  public static final int RES_B4 = 0;

  public static final int RES_B5 = 2;

  public static final int RES_B6 = 7;

  public static final int RES_B7 = 43;

  public static final int RES_C0 = 14;

  public static final int RES_C1 = 2;

  public static final int RES_C2 = 15;

  /**
   * RES_C3 is 19 while RES_B3 is 16, so 17 and 18 are skipped; RES_C2 likewise jumps to 15 after
   * RES_B2 at 12. Sorting these names alphabetically and numbering them would not reproduce their
   * values.
   */
  public static final int RES_C3 = 19;

  public static final int RES_C4 = 1;

  public static final int RES_C5 = 3;

  public static final int RES_C6 = 8;

  public static final int RES_C7 = 44;

  public static final int RES_D0 = 15;

  public static final int RES_D1 = 3;

  public static final int RES_D2 = 16;

  public static final int RES_D3 = 20;

  public static final int RES_D4 = 2;

  public static final int RES_D5 = 4;

  public static final int RES_D6 = 9;

  public static final int RES_D7 = 45;

  /**
   * The single-letter uppercase names from RES_E to RES_P hold 0 to 11 in alphabetical order.
   * There is no RES_Q, and RES_R starts over at 1 rather than continuing at 12. RES_E therefore
   * shares the value 0 with more than thirty other fields, among them RES_A1, RES_B4 and RES_K0.
   */
  public static final int RES_E = 0;

  public static final int RES_E0 = 16;

  public static final int RES_E1 = 4;

  public static final int RES_E5 = 5;

  public static final int RES_E6 = 10;

  public static final int RES_E7 = 46;

  public static final int RES_F = 1;

  public static final int RES_F0 = 17;

  public static final int RES_F1 = 5;

  /**
   * RES_F2 and RES_F3 are both 0, so two names that differ only in their digit can hold the same
   * number. RES_H2 is 0 as well, and the next value in the 2-suffixed run, RES_I2, is 1.
   */
  public static final int RES_F2 = 0;

  public static final int RES_F3 = 0;

  public static final int RES_F5 = 6;

  /**
   * RES_F6 is 12 although RES_E6 is 10, and RES_G6 jumps on to 14. The skipped 11 and 13 are held
   * later by RES_V6 and RES_X6, in the run that restarts at RES_K6 = 0. Sorting the 6-suffixed
   * names alphabetically therefore does not sort their values.
   */
  public static final int RES_F6 = 12;

  public static final int RES_F7 = 47;

  public static final int RES_G = 2;

  public static final int RES_G1 = 6;

  public static final int RES_G3 = 1;

  public static final int RES_G4 = 0;

  public static final int RES_G5 = 7;

  public static final int RES_G6 = 14;

  public static final int RES_G7 = 48;

  public static final int RES_H = 3;

  public static final int RES_H2 = 0;

  /**
   * Within the H group the digit does not order the values: RES_H3 is 2 but RES_H4 is 1, and
   * RES_H2 is 0. Any ranking by these numbers has to use the values themselves, not the name
   * suffix.
   */
  public static final int RES_H3 = 2;

  public static final int RES_H4 = 1;

  public static final int RES_H7 = 49;

  public static final int RES_I = 4;

  public static final int RES_I0 = 3;

  public static final int RES_I1 = 0;

  public static final int RES_I2 = 1;

  public static final int RES_I4 = 2;

  /**
   * RES_I6 and RES_K6 are both 0 after the run from RES_A6 to RES_G6 ends at 14. From RES_K6 the
   * values rise again, one per letter, to 15 at RES_Z6.
   */
  public static final int RES_I6 = 0;

  public static final int RES_I7 = 50;

  public static final int RES_J = 5;

  public static final int RES_J1 = 1;

  public static final int RES_J3 = 1;

  public static final int RES_J7 = 51;

  public static final int RES_K = 6;

  public static final int RES_K0 = 0;

  public static final int RES_K1 = 2;

  public static final int RES_K3 = 2;

  public static final int RES_K6 = 0;

  public static final int RES_K7 = 52;

  public static final int RES_L = 7;

  public static final int RES_L0 = 1;

  public static final int RES_L3 = 3;

  public static final int RES_L6 = 1;

  public static final int RES_L7 = 53;

  public static final int RES_M = 8;

  public static final int RES_M0 = 2;

  public static final int RES_M1 = 0;

  public static final int RES_M2 = 0;

  public static final int RES_M3 = 4;

  public static final int RES_M6 = 2;

  public static final int RES_M7 = 54;

  public static final int RES_N = 9;

  public static final int RES_N0 = 3;

  public static final int RES_N1 = 1;

  public static final int RES_N2 = 1;

  /**
   * RES_N3 is 6 while RES_M3 is 4, so 5 is skipped in this run. RES_X3 holds 5 instead, in the
   * later run that restarts at RES_S3 = 0.
   */
  public static final int RES_N3 = 6;

  public static final int RES_N6 = 3;

  /**
   * 57 follows RES_M7 = 54 directly. From here the run continues by one per letter to RES_U7 = 64,
   * and no RES_V7 is declared.
   */
  public static final int RES_N7 = 57;

  public static final int RES_O = 10;

  public static final int RES_O0 = 4;

  public static final int RES_O2 = 2;

  public static final int RES_O3 = 7;

  public static final int RES_O6 = 4;

  public static final int RES_O7 = 58;

  public static final int RES_P = 11;

  public static final int RES_P0 = 5;

  public static final int RES_P1 = 0;

  public static final int RES_P3 = 8;

  public static final int RES_P5 = 0;

  public static final int RES_P6 = 5;

  public static final int RES_P7 = 59;

  public static final int RES_Q0 = 6;

  public static final int RES_Q1 = 1;

  public static final int RES_Q3 = 9;

  public static final int RES_Q5 = 1;

  public static final int RES_Q6 = 6;

  public static final int RES_Q7 = 60;

  /**
   * RES_R opens a second single-letter run at 1, not 0, which climbs to 8 at RES_Y. So RES_R
   * equals RES_F and RES_S equals RES_G, and a value read from either run cannot tell which run it
   * came from.
   */
  public static final int RES_R = 1;

  public static final int RES_R0 = 7;

  public static final int RES_R1 = 2;

  public static final int RES_R5 = 2;

  public static final int RES_R6 = 7;

  public static final int RES_R7 = 61;

  public static final int RES_S = 2;

  public static final int RES_S0 = 8;

  public static final int RES_S3 = 0;

  public static final int RES_S6 = 8;

  public static final int RES_S7 = 62;

  public static final int RES_T = 3;

  public static final int RES_T0 = 9;

  public static final int RES_T2 = 0;

  public static final int RES_T3 = 1;

  public static final int RES_T5 = 0;

  public static final int RES_T6 = 9;

  public static final int RES_T7 = 63;

  public static final int RES_U = 4;

  public static final int RES_U0 = 10;

  public static final int RES_U2 = 1;

  public static final int RES_U3 = 2;

  public static final int RES_U5 = 1;

  public static final int RES_U6 = 10;

  public static final int RES_U7 = 64;

  public static final int RES_V = 5;

  public static final int RES_V0 = 11;

  public static final int RES_V2 = 2;

  public static final int RES_V3 = 3;

  public static final int RES_V5 = 2;

  public static final int RES_V6 = 11;

  public static final int RES_W = 6;

  public static final int RES_W0 = 12;

  public static final int RES_W3 = 4;

  public static final int RES_W5 = 3;

  public static final int RES_W6 = 12;

  /**
   * RES_W7, RES_X7 and RES_Y7 hold 0, 1 and 2, although the preceding 7-suffixed uppercase names
   * end at 64. The lowercase 7-suffixed names then start at 16 with RES_a7, so no 7-suffixed field
   * holds any of 3 to 15.
   */
  public static final int RES_W7 = 0;

  public static final int RES_X = 7;

  public static final int RES_X0 = 13;

  public static final int RES_X3 = 5;

  public static final int RES_X5 = 4;

  public static final int RES_X6 = 13;

  public static final int RES_X7 = 1;

  public static final int RES_Y = 8;

  public static final int RES_Y0 = 14;

  public static final int RES_Y3 = 6;

  public static final int RES_Y5 = 5;

  public static final int RES_Y6 = 14;

  public static final int RES_Y7 = 2;

  public static final int RES_Z0 = 15;

  public static final int RES_Z3 = 7;

  public static final int RES_Z5 = 6;

  public static final int RES_Z6 = 15;

  /**
   * Lowercase 0-suffixed names run from RES_a0 = 0 to RES_l0 = 11. With no RES_m0 or RES_n0 int
   * field, they start again at RES_o0 = 0 and reach RES_z0 = 11. So RES_a0 equals RES_o0, RES_b0
   * equals RES_p0, and so on letter by letter.
   */
  public static final int RES_a0 = 0;

  public static final int RES_a1 = 16;

  public static final int RES_a4 = 8;

  public static final int RES_a6 = 7;

  /**
   * RES_a7 and RES_a1 are both 16, and the two runs keep equal values letter by letter through
   * RES_v1 and RES_v7 at 37. After that they drift apart: RES_w1 is 39 but RES_w7 is 38, and
   * RES_y1 is 41 but RES_y7 is 40.
   */
  public static final int RES_a7 = 16;

  public static final int RES_b0 = 1;

  public static final int RES_b1 = 17;

  public static final int RES_b4 = 9;

  public static final int RES_b6 = 8;

  public static final int RES_b7 = 17;

  public static final int RES_c0 = 2;

  public static final int RES_c1 = 18;

  public static final int RES_c5 = 0;

  public static final int RES_c6 = 9;

  public static final int RES_c7 = 18;

  public static final int RES_d0 = 3;

  public static final int RES_d1 = 19;

  /**
   * The lowercase 4-suffixed run restarts several times: RES_d4 is 0 after RES_b4 = 9, and RES_n4,
   * RES_r4, RES_u4 and RES_x4 are each 0 again. With five zeros in this group alone, a 0 cannot be
   * mapped back to one name.
   */
  public static final int RES_d4 = 0;

  public static final int RES_d6 = 10;

  public static final int RES_d7 = 19;

  public static final int RES_e0 = 4;

  public static final int RES_e1 = 20;

  public static final int RES_e4 = 1;

  public static final int RES_e6 = 11;

  public static final int RES_e7 = 20;

  public static final int RES_f0 = 5;

  public static final int RES_f1 = 21;

  public static final int RES_f4 = 2;

  public static final int RES_f6 = 12;

  public static final int RES_f7 = 21;

  public static final int RES_g0 = 6;

  public static final int RES_g1 = 22;

  public static final int RES_g2 = 0;

  public static final int RES_g4 = 3;

  public static final int RES_g6 = 13;

  public static final int RES_g7 = 22;

  public static final int RES_h0 = 7;

  public static final int RES_h1 = 23;

  public static final int RES_h2 = 2;

  public static final int RES_h4 = 4;

  public static final int RES_h6 = 14;

  public static final int RES_h7 = 23;

  public static final int RES_i0 = 8;

  public static final int RES_i1 = 24;

  public static final int RES_i2 = 3;

  public static final int RES_i4 = 5;

  public static final int RES_i5 = 0;

  public static final int RES_i6 = 15;

  public static final int RES_i7 = 24;

  public static final int RES_j0 = 9;

  public static final int RES_j1 = 25;

  public static final int RES_j2 = 4;

  public static final int RES_j3 = 0;

  public static final int RES_j4 = 6;

  public static final int RES_j6 = 16;

  public static final int RES_j7 = 25;

  public static final int RES_k0 = 10;

  public static final int RES_k1 = 26;

  public static final int RES_k2 = 5;

  /**
   * RES_k4 jumps to 10 after RES_j4 = 6. No lowercase 4-suffixed field holds 7, and 8 and 9 sit
   * earlier, at RES_a4 and RES_b4.
   */
  public static final int RES_k4 = 10;

  public static final int RES_k6 = 17;

  public static final int RES_k7 = 26;

  public static final int RES_l = 0;

  public static final int RES_l0 = 11;

  public static final int RES_l1 = 27;

  public static final int RES_l3 = 0;

  public static final int RES_l4 = 11;

  public static final int RES_l5 = 0;

  public static final int RES_l6 = 18;

  public static final int RES_l7 = 27;

  public static final int RES_m = 1;

  public static final int RES_m1 = 28;

  public static final int RES_m2 = 0;

  public static final int RES_m3 = 1;

  public static final int RES_m5 = 1;

  public static final int RES_m6 = 19;

  public static final int RES_m7 = 28;

  public static final int RES_n = 2;

  public static final int RES_n1 = 29;

  public static final int RES_n2 = 1;

  public static final int RES_n3 = 2;

  public static final int RES_n4 = 0;

  public static final int RES_n5 = 2;

  public static final int RES_n6 = 20;

  public static final int RES_n7 = 29;

  public static final int RES_o = 3;

  public static final int RES_o0 = 0;

  public static final int RES_o1 = 30;

  public static final int RES_o3 = 3;

  public static final int RES_o4 = 1;

  public static final int RES_o5 = 3;

  public static final int RES_o6 = 21;

  public static final int RES_o7 = 30;

  public static final int RES_p = 4;

  public static final int RES_p0 = 1;

  public static final int RES_p1 = 31;

  public static final int RES_p2 = 0;

  public static final int RES_p3 = 4;

  public static final int RES_p5 = 4;

  public static final int RES_p6 = 22;

  public static final int RES_p7 = 31;

  public static final int RES_q = 5;

  public static final int RES_q0 = 2;

  public static final int RES_q1 = 32;

  public static final int RES_q2 = 1;

  public static final int RES_q3 = 5;

  public static final int RES_q5 = 5;

  public static final int RES_q6 = 23;

  public static final int RES_q7 = 32;

  public static final int RES_r = 6;

  public static final int RES_r0 = 3;

  public static final int RES_r1 = 33;

  public static final int RES_r2 = 2;

  public static final int RES_r3 = 6;

  public static final int RES_r4 = 0;

  public static final int RES_r5 = 6;

  public static final int RES_r6 = 24;

  public static final int RES_r7 = 33;

  public static final int RES_s = 7;

  public static final int RES_s0 = 4;

  public static final int RES_s1 = 34;

  public static final int RES_s2 = 3;

  public static final int RES_s3 = 7;

  public static final int RES_s4 = 1;

  public static final int RES_s5 = 7;

  public static final int RES_s6 = 25;

  public static final int RES_s7 = 34;

  public static final int RES_t0 = 5;

  public static final int RES_t1 = 35;

  public static final int RES_t2 = 4;

  public static final int RES_t3 = 8;

  public static final int RES_t5 = 8;

  public static final int RES_t7 = 35;

  public static final int RES_u0 = 6;

  public static final int RES_u1 = 36;

  public static final int RES_u2 = 5;

  public static final int RES_u3 = 9;

  public static final int RES_u4 = 0;

  public static final int RES_u5 = 9;

  /**
   * RES_u6 resets the lowercase 6-suffixed run to 0 after RES_s6 = 25, with no RES_t6 int field
   * between them. RES_u6 through RES_z6 then take 0 to 5, the same values as RES_K6 through
   * RES_P6.
   */
  public static final int RES_u6 = 0;

  public static final int RES_u7 = 36;

  public static final int RES_v = 0;

  public static final int RES_v0 = 7;

  public static final int RES_v1 = 37;

  public static final int RES_v2 = 6;

  public static final int RES_v3 = 10;

  public static final int RES_v4 = 1;

  public static final int RES_v6 = 1;

  public static final int RES_v7 = 37;

  public static final int RES_w = 1;

  public static final int RES_w0 = 8;

  /**
   * RES_w1 is 39 although RES_v1 is 37, so the 1-suffixed run skips 38, which RES_w7 holds
   * instead. The 1-suffixed values end at 41 with RES_y1.
   */
  public static final int RES_w1 = 39;

  public static final int RES_w2 = 7;

  public static final int RES_w3 = 11;

  public static final int RES_w6 = 2;

  public static final int RES_w7 = 38;

  public static final int RES_x = 2;

  public static final int RES_x0 = 9;

  public static final int RES_x1 = 40;

  public static final int RES_x2 = 8;

  public static final int RES_x3 = 12;

  public static final int RES_x4 = 0;

  public static final int RES_x6 = 3;

  public static final int RES_x7 = 39;

  public static final int RES_y0 = 10;

  public static final int RES_y1 = 41;

  public static final int RES_y2 = 9;

  public static final int RES_y3 = 13;

  public static final int RES_y4 = 1;

  public static final int RES_y6 = 4;

  public static final int RES_y7 = 40;

  public static final int RES_z0 = 11;

  public static final int RES_z2 = 10;

  public static final int RES_z3 = 14;

  public static final int RES_z4 = 2;

  public static final int RES_z5 = 0;

  public static final int RES_z6 = 5;

  public static final int RES_z7 = 41;

  /**
   * The array fields use the C-style form name[], which declares the same int[] type as int[]
   * name. final fixes which array object the field refers to, not what its slots hold. Elements
   * are reached by position: RES_ARR_a has 29 ascending values, so indices 0 to 28 are valid, and
   * inserting a value in the middle would move every later element to a new index.
   */
  public static final int RES_ARR_a[] = new int[]{2130968663, 2130968670, 2130968671, 2130968866, 2130968867, 2130968868, 2130968869, 2130968870, 2130968871, 2130968910, 2130968948, 2130968949, 2130968985, 2130969154, 2130969161, 2130969170, 2130969171, 2130969176, 2130969196, 2130969222, 2130969343, 2130969433, 2130969531, 2130969550, 2130969551, 2130969690, 2130969694, 2130969820, 2130969833};

  /**
   * With a single element, only index 0 is valid, and reading index 1 throws
   * ArrayIndexOutOfBoundsException. Its value 16842931 is also element 0 of RES_ARR_b2, RES_ARR_d3
   * and RES_ARR_V4.
   */
  public static final int RES_ARR_b[] = new int[]{16842931};

  public static final int RES_ARR_c[] = new int[]{16843071};

  /**
   * Empty array: its length is 0, a for-each loop over it runs no iterations, and any index,
   * including 0, throws ArrayIndexOutOfBoundsException. Every other array here has at least one
   * element, so reading element 0 without a length check fails only on this one.
   */
  public static final int RES_ARR_d[] = new int[]{};

  /**
   * Six values, not a subset of RES_ARR_a. It shares 2130968663, 2130968670, 2130969154,
   * 2130969694 and 2130969833 with that array and adds 2130968802. Shared values sit at different
   * indices, so index 2 holds 2130968802 here but 2130968671 in RES_ARR_a.
   */
  public static final int RES_ARR_e[] = new int[]{2130968663, 2130968670, 2130968802, 2130969154, 2130969694, 2130969833};

  public static final int RES_ARR_f[] = new int[]{2130969011, 2130969204};

  /**
   * Eight ascending values. The first, 16842994, is also element 1 of RES_ARR_O5 and of
   * RES_ARR_h8, so the same number can sit at different positions in different arrays.
   */
  public static final int RES_ARR_g[] = new int[]{16842994, 2130968736, 2130968737, 2130969332, 2130969333, 2130969429, 2130969632, 2130969645};

  /**
   * Holds exactly the same six values, in the same order, as RES_ARR_J5, yet the two initializers
   * build two separate arrays. RES_ARR_h == RES_ARR_J5 is false while java.util.Arrays.equals on
   * them is true, and a write to an element of one leaves the other unchanged.
   */
  public static final int RES_ARR_h[] = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

  /**
   * The second value, 16843161, is also element 0 of RES_ARR_j and the only element of RES_ARR_K5.
   * The first, 16842960, also begins RES_ARR_I5, RES_ARR_c8 and RES_ARR_h8.
   */
  public static final int RES_ARR_i[] = new int[]{16842960, 16843161};

  public static final int RES_ARR_j[] = new int[]{16843161, 16843849, 16843850, 16843851};

  /**
   * Every literal fits in int without a long suffix. The largest value in this array, 2130969680,
   * and the largest in the class, 2130969899, both stay below Integer.MAX_VALUE of 2147483647, so
   * none of them wraps to a negative number.
   */
  public static final int RES_ARR_k[] = new int[]{16842964, 16843919, 16844096, 2130968985, 2130969012, 2130969322, 2130969323, 2130969680};

  public static final int RES_ARR_t[] = new int[]{2130969674, 2130969675, 2130969677, 2130969678};

  public static final int RES_ARR_u[] = new int[]{2130969315, 2130969316, 2130969317};

  public static final int RES_ARR_y[] = new int[]{16843033, 2130969665, 2130969818, 2130969819};

  public static final int RES_ARR_z[] = new int[]{16843074, 2130969812, 2130969813, 2130969814};

  public static final int RES_ARR_A[] = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};

  /**
   * Twenty-one values, indices 0 to 20. Its first element, 16842804, is also the first of
   * RES_ARR_A, RES_ARR_J0, RES_ARR_A4, RES_ARR_V7 and RES_ARR_a8, so element 0 alone cannot tell
   * these arrays apart.
   */
  public static final int RES_ARR_B[] = new int[]{16842804, 2130968656, 2130968657, 2130968658, 2130968659, 2130968660, 2130968964, 2130968965, 2130968966, 2130968967, 2130968969, 2130968970, 2130968971, 2130968972, 2130969045, 2130969080, 2130969089, 2130969251, 2130969325, 2130969743, 2130969792};

  /**
   * 125 values, indices 0 to 124, in ascending order. The values do not form one contiguous range:
   * 2130968603 is absent between 2130968602 and 2130968604, though RES_ARR_K4 holds it, so the
   * difference between two values here does not give the distance between their indices.
   */
  public static final int RES_ARR_C[] = new int[]{16842839, 16842926, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968612, 2130968613, 2130968614, 2130968615, 2130968616, 2130968617, 2130968618, 2130968619, 2130968620, 2130968626, 2130968631, 2130968632, 2130968633, 2130968634, 2130968655, 2130968699, 2130968729, 2130968730, 2130968731, 2130968732, 2130968733, 2130968739, 2130968740, 2130968756, 2130968765, 2130968816, 2130968817, 2130968818, 2130968820, 2130968821, 2130968822, 2130968823, 2130968840, 2130968842, 2130968853, 2130968881, 2130968939, 2130968944, 2130968945, 2130968951, 2130968956, 2130968976, 2130968977, 2130968981, 2130968982, 2130968984, 2130969170, 2130969188, 2130969328, 2130969329, 2130969330, 2130969331, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969475, 2130969476, 2130969477, 2130969530, 2130969532, 2130969555, 2130969557, 2130969558, 2130969559, 2130969603, 2130969609, 2130969611, 2130969612, 2130969658, 2130969659, 2130969707, 2130969766, 2130969768, 2130969769, 2130969770, 2130969772, 2130969773, 2130969774, 2130969775, 2130969781, 2130969782, 2130969835, 2130969836, 2130969838, 2130969839, 2130969877, 2130969887, 2130969888, 2130969889, 2130969890, 2130969891, 2130969892, 2130969893, 2130969894, 2130969895, 2130969896};

  public static final int RES_ARR_D[] = new int[]{2130968664, 2130968674, 2130968675, 2130968677, 2130968678, 2130968679, 2130969173, 2130969174, 2130969387, 2130969440, 2130969875, 2130969876};

  public static final int RES_ARR_Q[] = new int[]{16843065, 2130969159, 2130969197, 2130969398, 2130969624, 2130969626, 2130969848, 2130969851, 2130969853};

  public static final int RES_ARR_Z[] = new int[]{2130968672, 2130968985, 2130969030, 2130969031, 2130969032, 2130969033, 2130969034, 2130969162, 2130969432, 2130969468, 2130969470, 2130969471};

  public static final int RES_ARR_m0[] = new int[]{16843072, 2130969216};

  public static final int RES_ARR_n0[] = new int[]{16843039, 16843040, 16843840, 2130968672, 2130968689, 2130968690, 2130968691, 2130968692, 2130968693, 2130968695, 2130968696, 2130968697, 2130969096, 2130969468, 2130969470, 2130969471, 2130969474, 2130969617, 2130969620};

  public static final int RES_ARR_G0[] = new int[]{2130968638};

  public static final int RES_ARR_H0[] = new int[]{16843071, 16843072, 2130968744, 2130968745, 2130968746, 2130968749, 2130968750, 2130968752, 2130968872, 2130968873, 2130968875, 2130968876, 2130968878};

  public static final int RES_ARR_J0[] = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968759, 2130968760, 2130968763, 2130968764, 2130968766, 2130968767, 2130968768, 2130968770, 2130968771, 2130968772, 2130968773, 2130968774, 2130968775, 2130968776, 2130968781, 2130968782, 2130968783, 2130968785, 2130968795, 2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130969000, 2130969160, 2130969177, 2130969182, 2130969575, 2130969617, 2130969620, 2130969628, 2130969783, 2130969793};

  public static final int RES_ARR_z1[] = new int[]{2130968758, 2130968777, 2130968778, 2130968779, 2130969615, 2130969646, 2130969648};

  public static final int RES_ARR_H1[] = new int[]{2130969198, 2130969200, 2130969201};

  public static final int RES_ARR_L1[] = new int[]{2130968791, 2130968794};

  public static final int RES_ARR_O1[] = new int[]{2130968792, 2130969375, 2130969616};

  public static final int RES_ARR_S1[] = new int[]{2130968807, 2130968808, 2130968809, 2130968879, 2130969014, 2130969015, 2130969016, 2130969017, 2130969018, 2130969019, 2130969020, 2130969021, 2130969028, 2130969091, 2130969390, 2130969588, 2130969590, 2130969681, 2130969820, 2130969822, 2130969823, 2130969830, 2130969834};

  public static final int RES_ARR_T1[] = new int[]{2130969259, 2130969260};

  public static final int RES_ARR_U1[] = new int[]{16843173, 16843551, 16844359, 2130968639, 2130969247};

  public static final int RES_ARR_V1[] = new int[]{16843015, 2130968734, 2130968741, 2130968742};

  /**
   * Index-based reads differ from RES_ARR_Z1 after the first thirteen elements. Both hold 16842948
   * through 16843072 at indices 0 to 12, but index 13 is 16843551 here and 16843189 there.
   */
  public static final int RES_ARR_W1[] = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968643, 2130968683, 2130968684, 2130968685, 2130968754, 2130968862, 2130968963, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969423, 2130969424, 2130969483, 2130969497, 2130969857, 2130969859, 2130969878};

  /**
   * Shares its first element 16842948, and the 16843039, 16843040, 16843071, 16843072 block, with
   * RES_ARR_W1. It holds 16842965 through 16842969 at indices 1 to 5 instead, and ends with
   * 2130969314.
   */
  public static final int RES_ARR_X1[] = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130968683, 2130968684, 2130968685, 2130968754, 2130968859, 2130968862, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969253, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969314};

  public static final int RES_ARR_Y1[] = new int[]{2130968864, 2130969502};

  /**
   * Compared with RES_ARR_W1, it adds 16843189 and 16843190 after 16843072 and 2130968934 after
   * 2130968862, and stops at 2130969859 without W1's final 2130969878. Every shared element after
   * index 12 therefore sits at a different index in the two arrays.
   */
  public static final int RES_ARR_Z1[] = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968643, 2130968683, 2130968684, 2130968685, 2130968754, 2130968862, 2130968934, 2130968963, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969423, 2130969424, 2130969483, 2130969497, 2130969857, 2130969859};

  public static final int RES_ARR_a2[] = new int[]{2130969246, 2130969679};

  public static final int RES_ARR_b2[] = new int[]{16842931, 2130969256, 2130969257, 2130969258, 2130969303, 2130969312, 2130969313};

  public static final int RES_ARR_c2[] = new int[]{2130968654, 2130968904, 2130968905, 2130968906, 2130968907, 2130968908, 2130968909, 2130968911, 2130968912};

  public static final int RES_ARR_d2[] = new int[]{2130968651, 2130968653, 2130968680, 2130968815, 2130968968, 2130969095, 2130969657, 2130969796};

  public static final int RES_ARR_e2[] = new int[]{2130968985};

  public static final int RES_ARR_f2[] = new int[]{2130968806, 2130968985, 2130969022, 2130969160, 2130969628, 2130969642};

  public static final int RES_ARR_l2[] = new int[]{2130968687, 2130968688};

  public static final int RES_ARR_o2[] = new int[]{16842766, 2130968672, 2130968673, 2130968698, 2130968985, 2130969000, 2130969035, 2130969036, 2130969160, 2130969175, 2130969389, 2130969548, 2130969575, 2130969617, 2130969620, 2130969628, 2130969867};

  /**
   * The single value 2130968687 is also element 0 of RES_ARR_l2, which adds 2130968688 at index 1.
   */
  public static final int RES_ARR_E2[] = new int[]{2130968687};

  public static final int RES_ARR_G2[] = new int[]{2130969233, 2130969326};

  public static final int RES_ARR_J2[] = new int[]{2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087};

  public static final int RES_ARR_K2[] = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969079, 2130969088, 2130969089, 2130969090, 2130969864};

  public static final int RES_ARR_L2[] = new int[]{16843017, 16843264, 2130969092};

  public static final int RES_ARR_P2[] = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

  public static final int RES_ARR_Q2[] = new int[]{16843173, 16844052};

  public static final int RES_ARR_R2[] = new int[]{2130968641, 2130968716, 2130968880, 2130968901, 2130969463, 2130969576, 2130969577, 2130969586, 2130969880};

  /**
   * The same four values appear in this order inside RES_ARR_n0 at indices 13 to 16, and RES_ARR_Z
   * ends with the first three of them. Their positions differ in each array, so each array needs
   * its own index.
   */
  public static final int RES_ARR_S2[] = new int[]{2130969468, 2130969470, 2130969471, 2130969474};

  public static final int RES_ARR_W2[] = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968903, 2130969094, 2130969423, 2130969425, 2130969857, 2130969859};

  /**
   * Shares its first sixteen elements with RES_ARR_Z2, but ends with 2130969882 to 2130969885,
   * where Z2 ends with 2130969881 to 2130969884. The value 2130969882 therefore sits at index 16
   * here and at index 17 in RES_ARR_Z2.
   */
  public static final int RES_ARR_X2[] = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968903, 2130969094, 2130969423, 2130969425, 2130969857, 2130969859, 2130969882, 2130969883, 2130969884, 2130969885};

  public static final int RES_ARR_Y2[] = new int[]{2130968903, 2130968963, 2130969094, 2130969244, 2130969425, 2130969483, 2130969486, 2130969487, 2130969488, 2130969489, 2130969649, 2130969857};

  public static final int RES_ARR_Z2[] = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968903, 2130969094, 2130969423, 2130969425, 2130969857, 2130969859, 2130969881, 2130969882, 2130969883, 2130969884};

  public static final int RES_ARR_a3[] = new int[]{2130969094, 2130969425, 2130969426, 2130969427, 2130969444, 2130969446, 2130969447, 2130969861, 2130969862, 2130969863};

  /**
   * RES_ARR_W1 runs from 2130969261 to 2130969302 without a break, but this array skips 2130969292
   * inside that stretch. Every later element here stands one index earlier relative to that run
   * than it would without the gap.
   */
  public static final int RES_ARR_b3[] = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968683, 2130968684, 2130968685, 2130968754, 2130968862, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969388, 2130969392, 2130969397, 2130969401};

  public static final int RES_ARR_c3[] = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968949, 2130968954, 2130969393, 2130969627};

  public static final int RES_ARR_d3[] = new int[]{16842931, 16842996, 16842997, 16843137};

  public static final int RES_ARR_e3[] = new int[]{2130969195, 2130969199};

  public static final int RES_ARR_f3[] = new int[]{16843436, 16843437};

  public static final int RES_ARR_g3[] = new int[]{2130968665, 2130968666, 2130968667, 2130968668};

  public static final int RES_ARR_h3[] = new int[]{2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352};

  public static final int RES_ARR_i3[] = new int[]{16843296};

  public static final int RES_ARR_k3[] = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968672, 2130968673, 2130968889, 2130968985, 2130969176, 2130969178, 2130969179, 2130969180, 2130969183, 2130969184, 2130969575, 2130969617, 2130969620, 2130969682, 2130969683};

  public static final int RES_ARR_E3[] = new int[]{2130968757, 2130969615, 2130969648};

  public static final int RES_ARR_I3[] = new int[]{16843277, 2130968915, 2130968916, 2130968917, 2130968918, 2130969439, 2130969556, 2130969897, 2130969898, 2130969899};

  public static final int RES_ARR_R3[] = new int[]{16843191, 16843192, 16843193, 16843194, 2130969214, 2130969226, 2130969227, 2130969234, 2130969235, 2130969239};

  public static final int RES_ARR_c4[] = new int[]{16843237, 2130968748, 2130968759, 2130968761, 2130968762, 2130968763, 2130969575, 2130969617, 2130969620, 2130969676, 2130969682, 2130969683};

  /**
   * Same two values as RES_ARR_q4, but a distinct array object, so identity comparison between the
   * two is false. Its second value, 2130969869, is also the only element of RES_ARR_N5.
   */
  public static final int RES_ARR_m4[] = new int[]{2130968741, 2130969869};

  public static final int RES_ARR_p4[] = new int[]{2130968950, 2130968952, 2130968953, 2130968955};

  public static final int RES_ARR_q4[] = new int[]{2130968741, 2130969869};

  /**
   * The pair 2130969617, 2130969620 appears next to each other, in this order, inside RES_ARR_J0,
   * RES_ARR_n0, RES_ARR_o2, RES_ARR_k3, RES_ARR_c4, RES_ARR_v5, RES_ARR_V4 and RES_ARR_J6.
   * RES_ARR_S4 holds only the first of the two.
   */
  public static final int RES_ARR_t4[] = new int[]{2130969617, 2130969620};

  public static final int RES_ARR_w4[] = new int[]{16843958, 16844159, 2130969325};

  /**
   * Differs from RES_ARR_w4 only at index 0, 16842804 against 16843958. Indices 1 and 2 hold the
   * same 16844159 and 2130969325 in both arrays.
   */
  public static final int RES_ARR_A4[] = new int[]{16842804, 16844159, 2130969325};

  public static final int RES_ARR_E4[] = new int[]{2130968793, 2130969245};

  public static final int RES_ARR_F4[] = new int[]{2130969432, 2130969691, 2130969821};

  public static final int RES_ARR_J4[] = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};

  public static final int RES_ARR_K4[] = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968603, 2130968621, 2130968623, 2130968640, 2130968865, 2130969183, 2130969184, 2130969443, 2130969625, 2130969841};

  public static final int RES_ARR_L4[] = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969547, 2130969684};

  public static final int RES_ARR_M4[] = new int[]{2130969402, 2130969403, 2130969404, 2130969405, 2130969406, 2130969407};

  public static final int RES_ARR_N4[] = new int[]{2130968643, 2130968963, 2130969422, 2130969424, 2130969483, 2130969857};

  public static final int RES_ARR_O4[] = new int[]{2130969445, 2130969448};

  public static final int RES_ARR_P4[] = new int[]{2130968647, 2130968902, 2130969253, 2130969408, 2130969423, 2130969629};

  public static final int RES_ARR_Q4[] = new int[]{2130968921, 2130969254};

  public static final int RES_ARR_R4[] = new int[]{2130969740, 2130969741, 2130969742};

  public static final int RES_ARR_S4[] = new int[]{16843093, 16843097, 16843173, 2130969346, 2130969617};

  public static final int RES_ARR_T4[] = new int[]{2130968672, 2130968985, 2130969212, 2130969213, 2130969218, 2130969219, 2130969223, 2130969224, 2130969225, 2130969237, 2130969238, 2130969239, 2130969250, 2130969394};

  public static final int RES_ARR_U4[] = new int[]{2130969151, 2130969221, 2130969395};

  public static final int RES_ARR_V4[] = new int[]{16842931, 16842964, 16842973, 16843039, 2130968701, 2130968952, 2130968953, 2130968974, 2130968985, 2130969151, 2130969213, 2130969215, 2130969217, 2130969218, 2130969219, 2130969220, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969236, 2130969239, 2130969240, 2130969394, 2130969617, 2130969620, 2130969685, 2130969686, 2130969687, 2130969688, 2130969842};

  public static final int RES_ARR_W4[] = new int[]{2130968790, 2130969739};

  public static final int RES_ARR_X4[] = new int[]{2130968960, 2130968961, 2130968962, 2130969324, 2130969384, 2130969391, 2130969428, 2130969437, 2130969449, 2130969843, 2130969844, 2130969845};

  public static final int RES_ARR_Y4[] = new int[]{16843126, 16843465, 2130969462};

  public static final int RES_ARR_Z4[] = new int[]{2130969673};

  public static final int RES_ARR_a5[] = new int[]{16842972, 16843551, 2130969292, 2130969423, 2130969878};

  public static final int RES_ARR_b5[] = new int[]{2130969375};

  public static final int RES_ARR_d5[] = new int[]{2130969399, 2130969873};

  public static final int RES_ARR_e5[] = new int[]{2130969467, 2130969473};

  public static final int RES_ARR_f5[] = new int[]{16842948, 16842987, 16842993, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969255, 2130969573, 2130969656, 2130969666};

  public static final int RES_ARR_g5[] = new int[]{2130969206};

  public static final int RES_ARR_h5[] = new int[]{2130968694};

  public static final int RES_ARR_j5[] = new int[]{16842970, 16843039, 16843296, 16843364, 2130968795, 2130968858, 2130968922, 2130969097, 2130969185, 2130969252, 2130969552, 2130969553, 2130969596, 2130969597, 2130969689, 2130969698, 2130969879};

  public static final int RES_ARR_k5[] = new int[]{2130968884, 2130968885, 2130968886, 2130968887, 2130968888, 2130968890, 2130968891, 2130968892, 2130968893, 2130968894};

  public static final int RES_ARR_v5[] = new int[]{2130968872, 2130968873, 2130968874, 2130968875, 2130968876, 2130968877, 2130968878, 2130969617, 2130969620, 2130969682, 2130969683};

  public static final int RES_ARR_w5[] = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130969149, 2130969150, 2130969248, 2130969249, 2130969797, 2130969798, 2130969799, 2130969800, 2130969801, 2130969809, 2130969810, 2130969811, 2130969815, 2130969848, 2130969849, 2130969850, 2130969852};

  public static final int RES_ARR_x5[] = new int[]{2130969653, 2130969654, 2130969655};

  public static final int RES_ARR_y5[] = new int[]{16843039, 2130968622, 2130968644, 2130968669, 2130968672, 2130968673, 2130968985, 2130969385};

  public static final int RES_ARR_H5[] = new int[]{16842930, 16843126, 16843131, 16843362, 2130969531};

  public static final int RES_ARR_I5[] = new int[]{16842960, 2130968863};

  public static final int RES_ARR_J5[] = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

  public static final int RES_ARR_K5[] = new int[]{16843161};

  public static final int RES_ARR_L5[] = new int[]{2130968928};

  public static final int RES_ARR_M5[] = new int[]{16843044, 16843045, 16843074, 2130969631, 2130969664, 2130969703, 2130969704, 2130969708, 2130969802, 2130969803, 2130969804, 2130969847, 2130969854, 2130969855};

  public static final int RES_ARR_N5[] = new int[]{2130969869};

  public static final int RES_ARR_O5[] = new int[]{16842754, 16842994, 16843087};

  /**
   * Twenty-six values, indices 0 to 24 holding 2130969711 upward and index 25 the last. They run
   * without a break from 2130969711 to 2130969732, then skip 2130969733 and 2130969735. So value
   * minus 2130969711 equals the index only up to index 21: index 22 holds 2130969734, not
   * 2130969733.
   */
  public static final int RES_ARR_S5[] = new int[]{2130969711, 2130969712, 2130969713, 2130969714, 2130969715, 2130969716, 2130969717, 2130969718, 2130969719, 2130969720, 2130969721, 2130969722, 2130969723, 2130969724, 2130969725, 2130969726, 2130969727, 2130969728, 2130969729, 2130969730, 2130969731, 2130969732, 2130969734, 2130969736, 2130969737, 2130969738};

  public static final int RES_ARR_t6[] = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969080, 2130969089, 2130969743, 2130969792};

  public static final int RES_ARR_H6[] = new int[]{2130969787};

  public static final int RES_ARR_J6[] = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968895, 2130968896, 2130968897, 2130968898, 2130968899, 2130968900, 2130968992, 2130968993, 2130968994, 2130968995, 2130968996, 2130968997, 2130969003, 2130969004, 2130969005, 2130969006, 2130969007, 2130969009, 2130969010, 2130969013, 2130969155, 2130969156, 2130969157, 2130969158, 2130969166, 2130969167, 2130969168, 2130969169, 2130969478, 2130969479, 2130969480, 2130969481, 2130969482, 2130969499, 2130969500, 2130969501, 2130969544, 2130969545, 2130969546, 2130969617, 2130969620, 2130969668, 2130969669, 2130969670, 2130969671, 2130969672, 2130969695, 2130969696, 2130969697};

  public static final int RES_ARR_V7[] = new int[]{16842804, 2130968998, 2130968999};

  public static final int RES_ARR_Z7[] = new int[]{16842927, 16843072, 2130968735, 2130968804, 2130968805, 2130968866, 2130968867, 2130968868, 2130968869, 2130968870, 2130968871, 2130969343, 2130969344, 2130969386, 2130969394, 2130969430, 2130969431, 2130969531, 2130969690, 2130969692, 2130969693, 2130969820, 2130969824, 2130969825, 2130969826, 2130969827, 2130969828, 2130969829, 2130969831, 2130969832};

  public static final int RES_ARR_a8[] = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968672};

  public static final int RES_ARR_b8[] = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840};

  public static final int RES_ARR_c8[] = new int[]{16842960, 2130968661, 2130968860, 2130968861, 2130968979, 2130969254, 2130969420, 2130969483, 2130969667, 2130969856, 2130969858};

  public static final int RES_ARR_d8[] = new int[]{2130968863, 2130969561, 2130969562, 2130969563, 2130969564};

  public static final int RES_ARR_e8[] = new int[]{16842752, 16842970, 2130969469, 2130969472, 2130969794};

  public static final int RES_ARR_f8[] = new int[]{16842964, 2130968672, 2130968673};

  /**
   * The single value 16842948 is also element 0 of RES_ARR_W1, RES_ARR_X1, RES_ARR_Z1, RES_ARR_b3
   * and RES_ARR_f5.
   */
  public static final int RES_ARR_g8[] = new int[]{16842948};

  /**
   * Three ascending values, indices 0 to 2. 16842994 at index 1 is shared with RES_ARR_g and
   * RES_ARR_O5, while 16842995 at index 2 occurs in no other array in this class.
   */
  public static final int RES_ARR_h8[] = new int[]{16842960, 16842994, 16842995};
}
