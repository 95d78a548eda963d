/*
 * Fixed table of coded character sets, each tying a CCSID number to a code page id, a graphic
 * character set id and an encoding scheme value. A static initializer indexes all constants once,
 * by CCSID number and by gcsgid, and the three lookups read only those indexes. Several constants
 * share a gcsgid and some share the same pair of ids, so the pair lookup returns the constant
 * declared first and declaration order matters.
 */
package com.belsatro.jadice.format.modca.internal.codec.modca;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class handles the predefined IBM Coded Character Sets.<br>
 * Coded Character Set Identifier (CCSID) = Code Page Global Identifier (CPGID) +
 * Graphic Character Set Global Identifier (GCSGID).
 */
public enum CCSID {

  /**
   * Arguments are ccsid, cpgid, gcsgid and encoding scheme, in that order. In most rows the CCSID
   * and code page numbers are equal.
   */
  CCSID_37(37, 37, 697, 1100),
  CCSID_256(256, 256, 337, 1100),
  CCSID_273(273, 273, 697, 1100),
  CCSID_277(277, 277, 697, 1100),
  CCSID_278(278, 278, 697, 1100),
  CCSID_280(280, 280, 697, 1100),
  CCSID_284(284, 284, 697, 1100),
  CCSID_285(285, 285, 697, 1100),
  CCSID_290(290, 290, 1172, 1100),
  CCSID_297(297, 297, 697, 1100),
  CCSID_300(300, 300, 1001, 1200),
  CCSID_301(301, 301, 370, 2200),

  CCSID_367(367, 367, 103, 5100),

  CCSID_420(420, 420, 235, 1100),
  CCSID_423(423, 423, 218, 1100),
  CCSID_424(424, 424, 941, 1100),
  CCSID_437(437, 437, 1212, 2100),
  CCSID_500(500, 500, 697, 1100),
  CCSID_720(720, 720, 814, 2100),
  CCSID_737(737, 737, 812, 2100),
  CCSID_775(775, 775, 813, 2100),
  CCSID_808(808, 808, 1384, 2100),
  CCSID_813(813, 813, 925, 4100),
  CCSID_819(819, 819, 697, 4100),
  CCSID_833(833, 833, 1173, 1100),
  CCSID_834(834, 834, 934, 1200),
  CCSID_835(835, 835, 935, 1200),
  CCSID_836(836, 836, 1174, 1100),
  CCSID_837(837, 837, 937, 1200),
  CCSID_838(838, 838, 1176, 1100),
  
  CCSID_848(848, 848, 1389, 2100),
  CCSID_849(849, 849, 1386, 2100),
  CCSID_850(850, 850, 1106, 2100),
  CCSID_851(851, 851, 1231, 2100),
  CCSID_852(852, 852, 1232, 2100),
  CCSID_855(855, 855, 1235, 2100),
  CCSID_857(857, 857, 1237, 2100),
  CCSID_860(860, 860, 1213, 2100),
  CCSID_861(861, 861, 1214, 2100),
  CCSID_862(862, 862, 1217, 2100),
  CCSID_863(863, 863, 1215, 2100),
  CCSID_864(864, 864, 1244, 2100),
  CCSID_865(865, 865, 1216, 2100),
  CCSID_866(866, 866, 1190, 2100),
  
  CCSID_868(868, 868, 1248, 2100),
  CCSID_869(869, 869, 1249, 2100),
  CCSID_870(870, 870, 959, 1100),
  CCSID_871(871, 871, 697, 1100),
  CCSID_872(872, 872, 1382, 2100),
  CCSID_874(874, 874, 1176, 2100),
  CCSID_875(875, 875, 925, 1100),

  CCSID_878(878, 878, 948, 4105),

  CCSID_880(880, 880, 960, 1100),
  CCSID_891(891, 891, 1224, 2100),
  CCSID_897(897, 897, 1122, 2100),
  CCSID_901(901, 901, 1393, 4100),
  CCSID_902(902, 902, 1391, 4100),
  CCSID_903(903, 903, 1185, 2100),
  CCSID_904(904, 904, 103, 2100),
  CCSID_905(905, 905, 965, 1100),
  
  CCSID_912(912, 912, 959, 4100),
  CCSID_914(914, 914, 1256, 4100),
  CCSID_915(915, 915, 1150, 4100),
  CCSID_916(916, 916, 941, 4100),
  CCSID_918(918, 918, 1160, 1100),
  CCSID_920(920, 920, 1152, 4100),
  CCSID_921(921, 921, 1305, 4100),
  CCSID_922(922, 922, 1307, 4100),
  CCSID_923(923, 923, 1353, 4100),
  
  CCSID_924(924, 924, 1353, 1100),

  CCSID_926(926, 926, 934, 2200),
  CCSID_927(927, 927, 935, 2200),
  CCSID_928(928, 928, 937, 2200),
  /**
   * From here several rows use a code page other than their own number. For example, byCCSID(930)
   * gives CCSID_930, yet gcsgid 1172 with cpgid 290 resolves to CCSID_290, which is declared
   * earlier.
   */
  CCSID_930(930, 290, 1172, 1301),
  CCSID_932(932, 897, 1122, 2300),
  CCSID_933(933, 833, 1173, 1301),
  CCSID_934(934, 891, 1224, 2300),
  CCSID_935(935, 836, 1174, 1301),
  CCSID_936(936, 903, 1185, 2300),
  CCSID_937(937, 37, 1175, 1301),
  CCSID_938(938, 904, 103, 2300),
  CCSID_939(939, 1027, 1172, 1301),
  /**
   * The gcsgid 65535 is shared by many rows, such as this one, CCSID_943, CCSID_1126 and
   * CCSID_1200, so they all land in one byGCSGID list.
   */
  CCSID_941(941, 941, 65535, 2200),
  CCSID_942(942, 1041, 1172, 2300),
  CCSID_943(943, 941, 65535, 2300),
  CCSID_944(944, 1040, 1173, 2300),
  CCSID_946(946, 1042, 1239, 2300),
  CCSID_947(947, 947, 935, 2200),
  CCSID_948(948, 1043, 1175, 2300),
  CCSID_949(949, 1088, 1278, 2300),
  
  CCSID_950(950, 1114, 103, 2300),

  CCSID_951(951, 1050, 951, 2200),
  /**
   * CCSID_954, 956, 957, 5050, 5052 and 5053 all use cpgid 895 and gcsgid 1120. As a result,
   * byGCSGIDandCPGID(1120, 895) always yields CCSID_954.
   */
  CCSID_954(954, 895, 1120, 4403),
  CCSID_956(956, 895, 1120, 5404),
  CCSID_957(957, 895, 1120, 5404),
  /**
   * Cpgid 367 with gcsgid 103 recurs in many rows. CCSID_367 comes first, so the pair lookup
   * returns it for all of them.
   */
  CCSID_958(958, 367, 103, 5404),
  CCSID_959(959, 367, 103, 5404),
  
  CCSID_964(964, 367, 103, 4403),

  CCSID_965(965, 367, 103, 5404),
  
  CCSID_970(970, 367, 103, 4403),

  CCSID_1008(1008, 1008, 1162, 4100),
  CCSID_1009(1009, 1009, 1169, 5100),
  CCSID_1010(1010, 1010, 288, 5100),
  CCSID_1011(1011, 1011, 265, 5100),
  CCSID_1012(1012, 1012, 293, 5100),
  CCSID_1013(1013, 1013, 1118, 5100),
  CCSID_1014(1014, 1014, 1119, 5100),
  CCSID_1015(1015, 1015, 1116, 5100),
  
  CCSID_1016(1016, 1016, 1117, 5100),
  CCSID_1017(1017, 1017, 1135, 5100),
  CCSID_1018(1018, 1018, 1136, 5100),
  CCSID_1019(1019, 1019, 1137, 5100),
  
  CCSID_1025(1025, 1025, 1150, 1100),
  CCSID_1026(1026, 1026, 1152, 1100),
  CCSID_1027(1027, 1027, 1172, 1100),
  CCSID_1040(1040, 1040, 1173, 2100),

  CCSID_1041(1041, 1041, 1172, 2100),
  CCSID_1042(1042, 1042, 1239, 2100),
  
  CCSID_1043(1043, 1043, 1175, 2100),
  
  CCSID_1046(1046, 1046, 1177, 4105),

  CCSID_1051(1051, 1051, 1201, 4100),
  CCSID_1088(1088, 1088, 1278, 2100),
  
  CCSID_1089(1089, 1089, 1271, 4100),
  
  CCSID_1097(1097, 1097, 1219, 1100),
  CCSID_1098(1098, 1098, 1288, 2100),
  CCSID_1112(1112, 1112, 1305, 1100),
  CCSID_1114(1114, 1114, 103, 2100),
  CCSID_1115(1115, 1115, 103, 2100),
  CCSID_1122(1122, 1122, 1307, 1100),
  CCSID_1123(1123, 1123, 1326, 1100),
  CCSID_1124(1124, 1124, 1326, 4100),
  CCSID_1125(1125, 1125, 1332, 2100),
  CCSID_1126(1126, 1126, 65535, 2100),
  CCSID_1129(1129, 1129, 1336, 4100),
  CCSID_1130(1130, 1130, 1336, 1100),
  CCSID_1131(1131, 1131, 1339, 2100),
  CCSID_1132(1132, 1132, 1341, 1100),
  CCSID_1133(1133, 1133, 1341, 4100),
  CCSID_1137(1137, 1137, 1467, 1100),

  CCSID_1140(1140, 1140, 695, 1100),
  CCSID_1141(1141, 1141, 695, 1100),
  CCSID_1142(1142, 1142, 695, 1100),
  CCSID_1143(1143, 1143, 695, 1100),
  CCSID_1144(1144, 1144, 695, 1100),

  CCSID_1145(1145, 1145, 695, 1100),
  CCSID_1146(1146, 1146, 695, 1100),
  CCSID_1147(1147, 1147, 695, 1100),
  CCSID_1148(1148, 1148, 695, 1100),
  CCSID_1149(1149, 1149, 695, 1100),

  CCSID_1153(1153, 1153, 1375, 1100),
  CCSID_1154(1154, 1154, 1381, 1100),
  CCSID_1155(1155, 1155, 1378, 1100),
  CCSID_1156(1156, 1156, 1393, 1100),
  CCSID_1157(1157, 1157, 1391, 1100),
  CCSID_1158(1158, 1158, 1388, 1100),

  CCSID_1160(1160, 1160, 1395, 1100),

  CCSID_1164(1164, 1164, 1397, 1100),

  /**
   * CCSID_1200 and CCSID_1208 share cpgid 1400 and gcsgid 65535, so the pair lookup returns
   * CCSID_1200.
   */
  CCSID_1200(1200, 1400, 65535, 7200),
  CCSID_1208(1208, 1400, 65535, 7807),

  CCSID_1250(1250, 1250, 1400, 4105),
  CCSID_1251(1251, 1251, 1401, 4105),
  CCSID_1252(1252, 1252, 1402, 4105),
  CCSID_1253(1253, 1253, 1403, 4105),
  CCSID_1254(1254, 1254, 1404, 4105),
  CCSID_1255(1255, 1255, 1405, 4105),
  CCSID_1256(1256, 1256, 1406, 4105),
  CCSID_1257(1257, 1257, 1407, 4105),
  CCSID_1258(1258, 1258, 1408, 4105),
  
  CCSID_1275(1275, 1275, 1425, 4105),

  CCSID_1280(1280, 1280, 1430, 4105),
  CCSID_1281(1281, 1281, 1431, 4105),
  CCSID_1282(1282, 1282, 1432, 4105),
  CCSID_1283(1283, 1283, 1433, 4105),

  CCSID_1362(1362, 1362, 65535, 2200),
  CCSID_1363(1363, 1363, 65535, 2300),
  CCSID_1364(1364, 1364, 65535, 1301),

  CCSID_1380(1380, 1380, 937, 2200),
  CCSID_1381(1381, 1115, 103, 2300),
  CCSID_1382(1382, 1382, 1081, 8200),
  CCSID_1383(1383, 367,103, 2300),
  CCSID_1385(1385, 1385,65535, 2200),

  CCSID_1386(1386, 1114,65535, 2300),

  CCSID_4396(4396, 300, 370, 1200),
  CCSID_4948(4948, 852, 959, 2100),
  CCSID_4951(4951, 855, 1150, 2100),
  CCSID_4952(4952, 856, 941, 2100),
  CCSID_4953(4953, 857, 1152, 2100),
  CCSID_4960(4960, 864, 235, 2100),
  CCSID_4965(4965, 869, 925, 2100),
  CCSID_5026(5026, 290, 1172, 1301),
  CCSID_5035(5035, 1027, 1172, 1301),

  CCSID_5050(5050, 895, 1120, 4403),
  CCSID_5052(5052, 895, 1120, 5404),
  CCSID_5053(5053, 895, 1120, 5404),
  CCSID_5054(5054, 367, 103, 5404),
  CCSID_5055(5055, 367, 103, 5404),


  CCSID_8612(8612, 420, 1142, 1100),
  CCSID_9030(9030, 838, 1279, 1100),
  CCSID_9056(9056, 864, 1101, 2100),
  CCSID_9066(9066, 874, 1279, 2100)
  ;

  /**
   * Coded Character Set Identifier
   */
  public final int ccsid;
  /**
   * Code Page Global Identifier
   */
  public final int cpgid;
  /**
   * Graphic Character Set Global Identifier
   */
  public final int gcsgid;
  /**
   * encoding scheme
   */
  public final int encodingScheme;
  
  /**
   * Keyed by CCSID number. Every constant has a distinct number, so no entry is overwritten.
   */
  private static final Map<Integer, CCSID> byCCSID = new HashMap<Integer, CCSID>();
  /**
   * Keyed by gcsgid. Each list keeps declaration order, which decides the result of
   * byGCSGIDandCPGID.
   */
  private static final Map<Integer, List<CCSID>> byGCSGID = new HashMap<Integer, List<CCSID>>();

  static {
    // values() yields the constants in declaration order, and the lists are filled in that order.
    for (CCSID id : values()) {
      byCCSID.put(id.ccsid, id);

      List<CCSID> list = byGCSGID.get(id.gcsgid);
      // The first constant seen for a gcsgid creates its list, and later ones are appended.
      if (null == list)
        byGCSGID.put(id.gcsgid, list = new ArrayList<CCSID>(1));
      list.add(id);
    }
  }

  /**
   * The constructor only stores values. The static maps are initialised after all constants are
   * constructed, so registration must happen in the static initializer.
   */
  private CCSID(int ccsid, int cpgid, int gcsgid, int encoding) {
    this.ccsid = ccsid;
    this.cpgid = cpgid;
    this.gcsgid = gcsgid;
    this.encodingScheme = encoding;
  }

  /**
   * Returns the {@link CCSID} for the given ccsid number.
   * @param ccsid 
   * @return The CCSID with the given id or <tt>null</tt> if this is a unknown code page.
   */
  public static CCSID byCCSID(int ccsid) {
    // An unknown number, for example 0, gives null.
    return byCCSID.get(ccsid);
  }

  /**
   * Returns a list of CCSIDs for the given GCSGID.
   * @param gcsgid
   * @return the list of CCSIDs with that GCSGID or an empty list if no such ID is known.
   */
  public static List<CCSID> byGCSGID(int gcsgid) {
    List<CCSID> list = byGCSGID.get(gcsgid);
    // An unknown gcsgid yields an empty list rather than null, so byGCSGIDandCPGID can loop
    // without a check.
    return list != null ? list : Collections.<CCSID>emptyList() ;
  }

  /**
   * Returns the CCSID for a GCSGID and a CPGID.
   * @param gcsgid
   * @param cpgid
   * @return the CCSID or <tt>null</tt> for an unknown CCSID.
   */
  public static CCSID byGCSGIDandCPGID(int gcsgid, int cpgid) {
    // Scans only constants with this gcsgid, in declaration order. For example, gcsgid 697 with
    // cpgid 37 returns CCSID_37 on the first step.
    for (CCSID ccsid : byGCSGID(gcsgid)) {
      if (ccsid.cpgid == cpgid)
        return ccsid;
    }
    // Reached when the gcsgid is unknown or none of its constants uses this code page. For
    // example, gcsgid 697 with cpgid 850 ends here.
    return null;
  }
}
