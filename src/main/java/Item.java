/*
 * Builds equipment items from static tables and keeps the player's skill progress in shared static
 * state. An item is made in one of two ways. createFromTemplate and listGroup copy a fixed
 * template row. createFromIds and randomDrop combine a set index with a subtype and roll random
 * stats. Both paths fill the same 19-slot stats array and six-slot attackLevels array, which
 * toString, describe, getSlotStats and isSameItem read back. learnSkill and upgradeSkill write
 * skill bonuses into GameWorld.player.attrs; upgradeSkill first subtracts what the current level
 * added, so a skill must be learned before it is upgraded for the totals to balance.
 */
import java.util.Vector;

public class Item
{
 /**
  * Four entries, one per kind value (0 to 3) that typeOf assigns to a subtype.
  */
 public static String[] weaponTypes ={ "\u6b66\u5668" ,"\u76d4\u7532" ,"\u6218\u9774" ,"\u9970\u54c1" };

 /**
  * Fifteen labels; toString pairs attributeNames[i] with stats[i] for i from 0 to 14, so this
  * order must follow the stats layout.
  */
 public static final String[] attributeNames={ "\u7269\u7406\u653b\u51fb\u52a0" ,"\u7269\u7406\u9632\u5fa1\u52a0" ,"\u4e70\u4ef7" ,"\u6570\u91cf" ,"\u51b0\u6297\u52a0" ,"\u6bd2\u6297\u52a0" ,"\u6655\u6297\u52a0" ,"\u6700\u5927\u8840\u52a0" ,"\u6700\u5927\u5185\u529b\u52a0" ,"\u81ea\u52a8\u56de\u8840\u52a0" ,"\u7206\u51fb\u52a0" ,"\u51b0\u51bb\u52a0" ,"\u4e2d\u6bd2\u52a0" ,"\u7729\u6655\u52a0" ,"\u6280\u80fd" };

 /**
  * Maps stats index i (0 to 13) to a slot in the array getSlotStats returns, and -1 means the stat
  * is not copied. For example stats[0] goes to slot 8 and stats[10] to slot 32, so that array
  * needs at least 33 entries.
  */
 public static final short[] slotIndexMap ={ 8 ,9 ,-1 ,-1 ,21 ,23 ,22 ,5 ,7 ,30 ,32 ,12 ,13 ,14 };

 /**
  * Indexed by set index (stats[14]), with 13 entries matching the rows of setStatRanges;
  * getSetName uses it as the first part of displayName.
  */
 private static final String[] setNames={ "" ,"\u51b0\u9b44" ,"\u70c8\u7130" ,"\u9752\u971c" ,"\u7384\u5929" ,"" ,"\u5929\u8695" ,"\u91d1\u7f15" ,"\u5e7b\u5f71" ,"\u98ce\u4e91" ,"" ,"\u78a7\u7389" ,"\u7425\u73c0" };

 /**
  * One entry per set index (0 to 12), each a list of kind values: sets 1 to 4 list kind 0, sets 6
  * to 9 list kinds 1 and 2, sets 11 and 12 list kind 3, and sets 0, 5 and 10 list none.
  */
 public static final byte[][] groupMembers={ new byte[0] ,{ 0 } ,{ 0 } ,{ 0 } ,{ 0 } ,new byte[0] ,{ 1 ,2 } ,{ 1 ,2 } ,{ 1 ,2 } ,{ 1 ,2 } ,new byte[0] ,{ 3 } ,{ 3 } };

 /**
  * Indexed by kind (a typeOf value); randomDrop picks one set index from the row uniformly. For
  * example drop code 4 has kind 1, so sets 6, 7, 8 and 9 each come up a quarter of the times a set
  * is used.
  */
 public static final byte[][] randomPools={ { 1 ,2 ,3 ,4 } ,{ 6 ,7 ,8 ,9 } ,{ 6 ,7 ,8 } ,{ 11 ,12 } };

 /**
  * Filled in the static block at the end: for each set index, a 14-entry row of per-stat ranges
  * that rollStats reads.
  */
 private static final short[][][] setStatRanges;

 /**
  * Six attack elements by four levels; rollStats reads only column 0, as a percentage weight. In
  * every element the first three weights add up to 100, so rollStats only ever yields levels 0 to
  * 2.
  */
 public static final short[][][] chanceTable ={ { { 50 ,50 ,5 } ,{ 35 ,50 ,10 } ,{ 15 ,50 ,15 } ,{ 0 ,50 ,20 } } ,{ { 50 ,80 ,10 } ,{ 35 ,120 ,15 } ,{ 15 ,160 ,20 } ,{ 0 ,200 ,30 } } ,{ { 50 ,0 ,2 } ,{ 35 ,0 ,3 } ,{ 15 ,0 ,4 } ,{ 0 ,0 ,6 } } ,{ { 50 ,0 ,2 } ,{ 35 ,0 ,7 } ,{ 15 ,0 ,12 } ,{ 15 ,0 ,12 } } ,{ { 50 ,40 ,5 } ,{ 35 ,60 ,10 } ,{ 15 ,80 ,15 } ,{ 15 ,100 ,15 } } ,{ { 50 ,0 ,1 } ,{ 35 ,0 ,2 } ,{ 15 ,0 ,3 } ,{ 15 ,0 ,3 } } };

 public static final String[] effectDescriptions={ "\u964d\u4f4e\uff15\uff10%\u7684\u901f\u5ea6\uff0c\u6301\u7eed\uff13\u79d2" ,"\u964d\u4f4e\uff15\uff10%\u7684\u901f\u5ea6\uff0c\u6301\u7eed\uff16\u79d2" ,"\u964d\u4f4e\uff15\uff10%\u7684\u901f\u5ea6\uff0c\u6301\u7eed\uff19\u79d2" ,"\u4f7f\u4e3b\u89d2\u6bcf\u79d2\u4e2d\u6bd2\uff12\u70b9\u8840\uff0c\u6301\u7eed\uff11\uff15\u79d2" ,"\u4f7f\u4e3b\u89d2\u6bcf\u79d2\u4e2d\u6bd2\uff15\u70b9\u8840\uff0c\u6301\u7eed\uff13\uff10\u79d2" ,"\u4f7f\u4e3b\u89d2\u6bcf\u79d2\u4e2d\u6bd2\uff11\uff10\u70b9\u8840\uff0c\u6301\u7eed\uff15\uff10\u79d2" ,"\u4f7f\u4e3b\u89d2\u7729\u6655\uff12\u79d2" ,"\u4f7f\u4e3b\u89d2\u7729\u6655\uff13\u79d2" ,"\u4f7f\u4e3b\u89d2\u7729\u6655\uff15\u79d2" ,"\u539f\u6548\u679c\u51cf\uff12\u79d2" ,"\u539f\u6548\u679c\u51cf\uff14\u79d2" ,"\u539f\u6548\u679c\u51cf\uff16\u79d2" ,"\u539f\u6548\u679c\u51cf\uff11\u70b9\u4f24\u5bb3\uff0c\u51cf\uff18\u79d2" ,"\u539f\u6548\u679c\u51cf\uff13\u70b9\u4f24\u5bb3\uff0c\u51cf\uff11\uff15\u79d2" ,"\u539f\u6548\u679c\u51cf\uff13\u70b9\u4f24\u5bb3\uff0c\u51cf\uff11\uff15\u79d2" ,"\u539f\u6548\u679c\u51cf\uff11\u79d2" ,"\u539f\u6548\u679c\u51cf\uff12\u79d2" ,"\u539f\u6548\u679c\u51cf\uff13\u79d2" };

 /**
  * Indexed by subtype (stats[15]); its 13 entries run parallel to typeOf and subtypeStats.
  */
 private static final String[] subtypeNames={ "\u77ed\u5203" ,"\u957f\u5200" ,"\u94f6\u5200" ,"\u5b9d\u5200" ,"\u4fa0\u8863" ,"\u9501\u7532" ,"\u94fe\u7532" ,"\u5b9d\u7532" ,"\u76ae\u9774" ,"\u9a6c\u9774" ,"\u957f\u9774" ,"\u7389\u914d" ,"\u6212\u6307" };

 /**
  * Maps subtype to kind: subtypes 0 to 3 give 0, 4 to 7 give 1, 8 to 10 give 2, and 11 and 12 give
  * 3. The result is stored in stats[16] and picks the randomPools row.
  */
 public static final byte[] typeOf ={ 0 ,0 ,0 ,0 ,1 ,1 ,1 ,1 ,2 ,2 ,2 ,3 ,3 };

 /**
  * Per subtype: amounts added to stats[0], stats[1] and stats[2], then the level requirement
  * written to stats[17], all applied by applySubtypeStats.
  */
 private static final short[][] subtypeStats ={ { 30 ,0 ,80 ,1 } ,{ 60 ,0 ,100 ,5 } ,{ 90 ,0 ,150 ,10 } ,{ 120 ,0 ,200 ,15 } ,{ 0 ,50 ,80 ,1 } ,{ 0 ,80 ,120 ,5 } ,{ 0 ,120 ,180 ,10 } ,{ 0 ,150 ,200 ,15 } ,{ 0 ,20 ,50 ,1 } ,{ 0 ,50 ,100 ,3 } ,{ 0 ,80 ,150 ,7 } ,{ 0 ,0 ,200 ,5 } ,{ 0 ,0 ,200 ,5 } };

 /**
  * For generated items this is the set name followed by the subtype name; for template items it is
  * the itemNames entry. isSameItem compares it first.
  */
 public String displayName;

 /**
  * Row of itemDefs for template items; generated items keep -1.
  */
 public short templateIndex=-1;

 /**
  * Slots 0 to 13 follow attributeNames, with slot 2 as the price. Slot 14 is the set index (-1 for
  * none), 15 the subtype, 16 the kind and 17 the level requirement.
  */
 public short[] stats=new short[19];

 /**
  * Slots 0 to 2 pair with stats 11 to 13, and slots 3 to 5 with stats 4 to 6. Template items use
  * -1 for "no level", while generated items start every slot at 0.
  */
 public short[] attackLevels=new short[6];

 /**
  * Holds the subtype for generated items and the itemTiers entry for template items.
  */
 public short tier;

 /**
  * Same index order as attackLevels; toString uses it as the label for each element.
  */
 public static final String[] attackElementNames={ "\u51b0" ,"\u6bd2" ,"\u6655" ,"\u51b0\u6297" ,"\u6bd2\u6297" ,"\u6655\u6297" };

 /**
  * Eight name and text pairs, parallel to prices and effectParams, which also hold eight entries
  * each.
  */
 public static final String[][] itemDescriptions={ { "\u4e5d\u8f6c\u7389\u9732\u4e38" ,"\u56de\u590d\u751f\u547d\u503c1000\u70b9" } ,{ "\u8fd8\u9633\u8865\u8840\u4e39" ,"\u56de\u590d\u751f\u547d\u503c2000\u70b9" } ,{ "\u795b\u6bd2\u6563" ,"\u89e3\u9664\u4e2d\u6bd2\u72b6\u6001" } ,{ "\u6b66\u6797\u79d8\u7b08" ,"\u6c38\u4e45\u589e\u52a0\u4eba\u72691\u70b9\u6280\u80fd" } ,{ "\u5927\u529b\u4e38" ,"\uff13\uff10\u79d2\u5185\u589e\u52a0\u653b\u51fb" } ,{ "\u91d1\u521a\u4e38" ,"\uff13\uff10\u79d2\u5185\u589e\u52a0\u9632\u5fa1" } ,{ "\u767e\u82b1\u9732" ,"\u56de\u590d\u5185\u529b\u503c100\u70b9" } ,{ "\u5143\u6c14\u901a\u795e\u9732" ,"\u56de\u590d\u5185\u529b\u503c500\u70b9" } };

 public static final short[] prices={ 500 ,800 ,300 ,4000 ,500 ,500 ,200 ,800 };

 /**
  * Each row holds three values or is empty, with the same row order as itemDescriptions and
  * prices.
  */
 public static final short[][] effectParams={ { 4 ,1000 ,5 } ,{ 4 ,2000 ,10 } ,new short[0] ,new short[0] ,{ 8 ,100 ,30 } ,{ 9 ,100 ,30 } ,{ 6 ,100 ,4 } ,{ 6 ,500 ,7 } };

 /**
  * Nine lists of template indexes into itemNames and itemDefs. listGroup builds only groups 1, 3,
  * 5, 7 and 8, while copyGroup copies any of them.
  */
 public static final byte[][] itemGroups={ { 0 ,2 ,4 } ,{ 0 ,2 ,4 ,6 ,8 ,10 } ,{ 0 ,1 ,2 ,6 ,3 } ,{ 10 ,11 ,13 ,15 ,1 ,5 ,4 } ,{ 1 ,2 ,7 ,4 ,5 ,3 } ,{ 3 ,8 ,9 ,14 ,16 } ,{ 1 ,3 ,4 ,5 ,7 } ,{ 3 ,8 ,9 ,14 ,16 } ,{ 17 ,20 } };

 /**
  * Twenty-eight names, one per template index; createFromTemplate copies the entry straight into
  * displayName.
  */
 public static final String[] itemNames={ "\u51b0\u9b44\u77ed\u5203" ,"\u51b0\u9b44\u94f6\u5200" ,"\u70c8\u7130\u77ed\u5203" ,"\u70c8\u7130\u5b9d\u5200" ,"\u9752\u971c\u77ed\u5200" ,"\u9752\u971c\u94f6\u5200" ,"\u5929\u8695\u4fa0\u8863" ,"\u5929\u8695\u94fe\u7532" ,"\u91d1\u7f15\u9501\u7532" ,"\u91d1\u7f15\u5b9d\u7532" ,"\u5e7b\u5f71\u9501\u7532" ,"\u5e7b\u5f71\u94fe\u7532" ,"\u5929\u8695\u76ae\u9774" ,"\u5e7b\u5f71\u9a6c\u9774" ,"\u91d1\u7f15\u957f\u9774" ,"\u78a7\u7389\u7389\u4f69" ,"\u7425\u73c0\u6212\u6307" ,"\u98ce\u4e91\u7532" ,"\u7409\u7483\u9774" ,"\u82cd\u677e\u6212" ,"\u7384\u5929\u5200" ,"\u6df7\u5929\u7532" ,"\u78d0\u9f99\u7389" ,"\u9e23\u6708\u5200" ,"\u6d17\u6708\u5200" ,"\u6df7\u5929\u7532" ,"\u78d0\u9f99\u7389" ,"\u98de\u8679\u9774" };

 /**
  * Row layout as createFromTemplate reads it: set index into stats[14], subtype into stats[15],
  * price into stats[2], level requirement into stats[17].
  */
 public static final short[][] itemDefs={ { 1 ,0 ,230 ,1 } ,{ 1 ,2 ,400 ,10 } ,{ 2 ,0 ,230 ,1 } ,{ 2 ,3 ,500 ,15 } ,{ 3 ,0 ,230 ,1 } ,{ 3 ,2 ,400 ,10 } ,{ 6 ,4 ,280 ,1 } ,{ 6 ,6 ,480 ,10 } ,{ 7 ,5 ,320 ,5 } ,{ 7 ,7 ,500 ,15 } ,{ 8 ,5 ,320 ,5 } ,{ 8 ,6 ,480 ,10 } ,{ 6 ,8 ,250 ,1 } ,{ 8 ,9 ,300 ,3 } ,{ 7 ,10 ,350 ,7 } ,{ 11 ,11 ,500 ,5 } ,{ 12 ,12 ,500 ,5 } ,{ 9 ,7 ,10000 ,1 } ,{ 9 ,10 ,1 ,1 } ,{ 12 ,11 ,1 ,1 } ,{ 4 ,3 ,10000 ,1 } ,{ 9 ,7 ,1 ,1 } ,{ 11 ,11 ,1 ,1 } ,{ 4 ,3 ,1 ,1 } ,{ 4 ,3 ,1 ,1 } ,{ 9 ,7 ,1 ,1 } ,{ 11 ,11 ,1 ,1 } ,{ 9 ,10 ,1 ,1 } };

 /**
  * Per template, a list of effect rows led by a stats index and a value; rows with a fourth field
  * also give the attack level for the element that the stats index selects.
  */
 public static final short[][][] itemEffects={ { { 0 ,70 ,70 } ,{ 10 ,1 ,1 } ,{ 11 ,30 ,30 ,0 } } ,{ { 0 ,130 ,130 } ,{ 10 ,3 ,3 } ,{ 11 ,30 ,30 ,1 } } ,{ { 0 ,70 ,70 } ,{ 10 ,1 ,1 } ,{ 13 ,30 ,30 ,0 } } ,{ { 0 ,160 ,160 } ,{ 10 ,3 ,3 } ,{ 13 ,30 ,30 ,1 } } ,{ { 0 ,70 ,70 } ,{ 10 ,2 ,2 } ,{ 12 ,30 ,30 ,0 } } ,{ { 0 ,130 ,130 } ,{ 10 ,3 ,3 } ,{ 12 ,30 ,30 ,1 } } ,{ { 1 ,70 ,70 } ,{ 5 ,100 ,100 ,0 } } ,{ { 1 ,150 ,150 } ,{ 5 ,100 ,100 ,1 } } ,{ { 1 ,100 ,100 } ,{ 4 ,100 ,100 ,0 } } ,{ { 1 ,170 ,170 } ,{ 4 ,100 ,100 ,1 } } ,{ { 1 ,100 ,100 } ,{ 6 ,100 ,100 ,0 } } ,{ { 1 ,140 ,140 } ,{ 6 ,100 ,100 ,1 } } ,{ { 1 ,40 ,40 } ,{ 5 ,100 ,100 ,0 } } ,{ { 1 ,70 ,70 } ,{ 6 ,100 ,100 ,0 } } ,{ { 1 ,100 ,100 } ,{ 4 ,100 ,100 ,0 } } ,{ { 7 ,100 ,100 } ,{ 8 ,15 ,15 } ,{ 9 ,5 ,5 } } ,{ { 7 ,50 ,50 } ,{ 8 ,60 ,60 } ,{ 9 ,3 ,3 } } ,{ { 1 ,180 ,180 } ,{ 4 ,100 ,100 ,2 } ,{ 5 ,100 ,100 ,2 } } ,{ { 1 ,140 ,140 } ,{ 6 ,100 ,100 ,2 } } ,{ { 7 ,220 ,220 } ,{ 8 ,100 ,100 } ,{ 9 ,10 ,10 } } ,{ { 0 ,180 ,180 } ,{ 10 ,10 ,10 } ,{ 11 ,30 ,30 ,2 } ,{ 13 ,30 ,30 ,2 } ,{ 12 ,30 ,30 ,2 } } ,{ { 1 ,250 ,250 } ,{ 4 ,100 ,100 ,2 } ,{ 5 ,100 ,100 ,2 } ,{ 6 ,100 ,100 ,2 } } ,{ { 7 ,500 ,500 } ,{ 8 ,200 ,200 } ,{ 9 ,25 ,25 } } ,{ { 0 ,250 ,250 } ,{ 10 ,10 ,10 } ,{ 13 ,50 ,50 ,3 } } ,{ { 0 ,300 ,300 } ,{ 10 ,20 ,20 } ,{ 11 ,30 ,30 ,3 } ,{ 13 ,30 ,30 ,3 } ,{ 12 ,30 ,30 ,3 } } ,{ { 1 ,250 ,250 } ,{ 4 ,100 ,100 ,2 } ,{ 5 ,100 ,100 ,2 } ,{ 6 ,100 ,100 ,2 } } ,{ { 7 ,500 ,500 } ,{ 8 ,200 ,200 } ,{ 9 ,25 ,25 } } ,{ { 1 ,200 ,200 } ,{ 4 ,100 ,100 ,2 } ,{ 5 ,100 ,100 ,2 } ,{ 6 ,100 ,100 ,2 } } };

 /**
  * One tier per template index, copied into the tier field.
  */
 public static final short[] itemTiers={ 0 ,0 ,1 ,1 ,3 ,3 ,6 ,6 ,7 ,7 ,8 ,8 ,12 ,12 ,13 ,14 ,15 ,16 ,17 ,21 ,19 ,22 ,22 ,22 ,22 ,22 ,22 ,15 };

 public static final String[][] clueTexts={ { "\u86c7" ,"\u672a\u77e5" } ,{ "\u9c81\u3001\u8427\u4e8c\u957f\u8001\u4ee4\u724c" ,"\u4e10\u5e2e\u9c81\u3001\u8427\u4e8c\u4f4d\u957f\u8001\u7684\u4ee4\u724c\uff0c\u672c\u5728\u94b1\u4e0d\u5c3d\u8eab\u4e0a\u3002\u94b1\u4e0d\u5c3d\u5728\u8df3\u7a97\u65f6\u4e22\u843d\uff0c\u540e\u88ab\u8042\u51e1\u5f97\u5230\u3002" } ,{ "\u592a\u5e73\u738b\u5e9c\u4ee4\u724c" ,"\u7531\u6b7b\u53bb\u7684\u53e4\u8463\u5546\u4eba\u8eab\u4e0a\u627e\u5f97\uff0c\u8042\u51e1\u7531\u6b64\u6000\u7591\u8fd9\u4e9b\u4e8b\u4ef6\u4e0e\u592a\u5e73\u738b\u5e9c\u6709\u5173\u3002" } ,{ "\u4fe1\u7b3a" ,"\u6797\u6708\u82b3\u5728\u8fb9\u57ce\u5ba2\u6808\u6d88\u5931\u540e\uff0c\u8042\u51e1\u5728\u684c\u5b50\u4e0a\u627e\u5230\u7684\u4fe1\u7b3a\uff0c\u4e0a\u9762\u5199\u7740\u201c\u60f3\u8981\u89c1\u5230\u6797\u6708\u82b3\uff0c\u5341\u65e5\u540e\u8944\u9633\u57ce\u5357\u5916\u5c71\u795e\u5e99\u89c1\u3002\u201d" } ,{ "\u767d\u9a6c" ,"\u6309\u201c7\u201d\u952e\u53ef\u9a91\u4e58\u3002\u4e00\u4e9b\u7279\u6b8a\u5730\u70b9\u4e0d\u53ef\u9a91\u4e58\u3002" } ,{ "\u7ed9\u6653\u96ef\u7684\u4fe1" ,"\u6653\u4e3d\u5199\u7ed9\u6653\u96ef\u7684\u4fe1" } ,{ "\u7834\u788e\u7684\u4e66\u9875" ,"\u2026\u2026\u57cb\u4e8e\u534e\u5c71\u540e\u5c71\u2026\u2026\u4e4b\u4e0b\u2026\u2026" } ,{ "\u7ebf\u7d22\u7eb8\u6761\u4e00" ,"\u9152\u4e0d\u9189\u4eba\u4eba\u81ea\u9189\uff0c\u82b1\u4e0d\u8ff7\u4eba\u4eba\u81ea\u8ff7\u3002" } ,{ "\u7ebf\u7d22\u7eb8\u6761\u4e8c" ,"\u65e5\u5149\u7167\u4e0d\u5230\u7684\u5730\u65b9\uff0c\u6709\u4ed6\u60f3\u5bfb\u627e\u7684\u76ee\u6807\uff0c\u4ea6\u662f\u4f60\u7684\u7b54\u6848\u3002" } ,{ "\u7b1b\u5b50\u4e50\u8c31" ,"\u5728\u57ce\u897f\u9189\u4ed9\u697c\u5916\u7528\u7b1b\u5b50\u5439\u594f\u4e50\u8c31\u6765\u8054\u7edc\u91d1\u9999\u7389" } ,{ "\u77f3\u5934" ,"\u770b\u4f3c\u5e73\u51e1\u53c8\u4e0d\u5e73\u51e1\u7684\u77f3\u5934\uff0c\u4e0a\u9762\u597d\u50cf\u523b\u7740\u4e09\u4e2a\u5b57\u6bcd\uff0c\u4e0d\u77e5\u6709\u4f55\u7528\u5904\u3002" } ,{ "\u91d1\u9999\u7389\u4fe1\u7269" ,"\u91d1\u9999\u7389\u7684\u4fe1\u7269\uff0c\u8054\u7cfb\u9189\u4ed9\u697c\u9644\u8fd1\u7684\u738b\u8001\u677f\u4e4b\u7528\u3002" } };

 /**
  * Six skills, in the same order as skillDescriptions and the first dimension of skillLevels.
  */
 public static final String[] skillNames={ "\u6708\u7f3a\u5200\u6cd5" ,"\u8840\u6218\u516b\u65b9" ,"\u8ffd\u661f\u65a9" ,"\u9739\u96f3\u65a9" ,"\u6613\u7b4b\u7ecf" ,"\u6d17\u9ad3\u7ecf" };

 /**
  * Column li of a skillLevels row is added to player.attrs[skillStatIndexes[li]]. learnSkill and
  * upgradeSkill skip column 1 because getSkillCost reads it as a cost, so the entry 6 here is not
  * applied.
  */
 public static final short[] skillStatIndexes={ 8 ,6 ,5 ,7 ,32 };

 public static final String[] skillDescriptions={ "\u8042\u51e1\u5c11\u65f6\u6708\u4e0b\u4fee\u4e60\u6240\u609f\u5200\u6cd5\u3002" ,"\u6708\u7f3a\u5200\u6cd5\u4e2d\u7684\u7edd\u6280\uff0c\u5a01\u529b\u7edd\u4f26\u3002\u4f46\u662f\u4e5f\u9700\u8981\u8981\u6781\u6df1\u539a\u7684\u5185\u529b\u3002" ,"\u6b64\u62db\u9700\u8981\u6781\u901f\u652f\u6301\uff0c\u6070\u4f3c\u6d41\u661f\u7834\u7a7a\uff0c\u552f\u5feb\u4e0d\u7834\u3002" ,"\u8df3\u8dc3\u5e76\u4ee5\u9739\u96f3\u4e4b\u52bf\u4e0b\u65a9\uff0c\u5bf9\u5012\u5730\u8005\u5177\u6709\u4e00\u51fb\u5fc5\u6740\u4e4b\u6548\uff0c\u4f46\u9700\u8981\u6781\u9ad8\u7684\u6280\u5de7\u3002" ,"\u6613\u7b4b\u7ecf\uff0c\u5c11\u6797\u7edd\u5b66\uff0c\u589e\u957f\u5185\u529b\u751f\u547d\u3002" ,"\u6d17\u9ad3\u7ecf\uff0c\u5c11\u6797\u7edd\u5b66\uff0c\u5927\u5e45\u589e\u957f\u751f\u547d\u3002" };

 /**
  * Indexed as [skill][level][column]: 6 skills, 18 levels and 5 columns. Levels run from 0 to 17,
  * so upgradeSkill can raise a skill at most 17 times before it reads past the last row.
  */
 private static final int[][][] skillLevels=new int[][][] { { { 15 ,0 ,0 ,0 ,0 } ,{ 30 ,0 ,0 ,0 ,0 } ,{ 45 ,0 ,0 ,0 ,0 } ,{ 60 ,0 ,0 ,0 ,0 } ,{ 75 ,0 ,0 ,0 ,0 } ,{ 90 ,0 ,0 ,0 ,0 } ,{ 105 ,0 ,0 ,0 ,0 } ,{ 120 ,0 ,0 ,0 ,0 } ,{ 135 ,0 ,0 ,0 ,0 } ,{ 150 ,0 ,0 ,0 ,0 } ,{ 165 ,0 ,0 ,0 ,0 } ,{ 180 ,0 ,0 ,0 ,0 } ,{ 195 ,0 ,0 ,0 ,0 } ,{ 210 ,0 ,0 ,0 ,0 } ,{ 225 ,0 ,0 ,0 ,0 } ,{ 240 ,0 ,0 ,0 ,0 } ,{ 255 ,0 ,0 ,0 ,0 } ,{ 270 ,0 ,0 ,0 ,0 } } ,{ { 40 ,20 ,0 ,0 ,0 } ,{ 50 ,25 ,0 ,0 ,0 } ,{ 60 ,30 ,0 ,0 ,0 } ,{ 70 ,35 ,0 ,0 ,0 } ,{ 80 ,40 ,0 ,0 ,0 } ,{ 100 ,45 ,0 ,0 ,0 } ,{ 120 ,50 ,0 ,0 ,0 } ,{ 140 ,55 ,0 ,0 ,0 } ,{ 160 ,60 ,0 ,0 ,0 } ,{ 180 ,65 ,0 ,0 ,0 } ,{ 200 ,70 ,0 ,0 ,0 } ,{ 220 ,75 ,0 ,0 ,0 } ,{ 240 ,80 ,0 ,0 ,0 } ,{ 260 ,85 ,0 ,0 ,0 } ,{ 280 ,90 ,0 ,0 ,0 } ,{ 300 ,95 ,0 ,0 ,0 } ,{ 320 ,100 ,0 ,0 ,0 } ,{ 340 ,105 ,0 ,0 ,0 } } ,{ { 10 ,1 ,0 ,0 ,0 } ,{ 15 ,1 ,0 ,0 ,0 } ,{ 20 ,2 ,0 ,0 ,0 } ,{ 25 ,2 ,0 ,0 ,0 } ,{ 30 ,5 ,0 ,0 ,0 } ,{ 35 ,8 ,0 ,0 ,0 } ,{ 40 ,11 ,0 ,0 ,0 } ,{ 45 ,14 ,0 ,0 ,0 } ,{ 50 ,17 ,0 ,0 ,0 } ,{ 55 ,20 ,0 ,0 ,0 } ,{ 80 ,23 ,0 ,0 ,0 } ,{ 105 ,26 ,0 ,0 ,0 } ,{ 130 ,29 ,0 ,0 ,0 } ,{ 155 ,32 ,0 ,0 ,0 } ,{ 180 ,35 ,0 ,0 ,0 } ,{ 205 ,38 ,0 ,0 ,0 } ,{ 230 ,41 ,0 ,0 ,0 } ,{ 255 ,44 ,0 ,0 ,0 } } ,{ { 20 ,20 ,0 ,0 ,0 } ,{ 30 ,21 ,0 ,0 ,0 } ,{ 40 ,22 ,0 ,0 ,0 } ,{ 50 ,23 ,0 ,0 ,0 } ,{ 60 ,28 ,0 ,0 ,0 } ,{ 70 ,30 ,0 ,0 ,0 } ,{ 80 ,32 ,0 ,0 ,0 } ,{ 90 ,34 ,0 ,0 ,0 } ,{ 100 ,36 ,0 ,0 ,0 } ,{ 120 ,38 ,0 ,0 ,0 } ,{ 140 ,40 ,0 ,0 ,0 } ,{ 160 ,42 ,0 ,0 ,0 } ,{ 180 ,44 ,0 ,0 ,0 } ,{ 200 ,46 ,0 ,0 ,0 } ,{ 220 ,48 ,0 ,0 ,0 } ,{ 240 ,50 ,0 ,0 ,0 } ,{ 260 ,52 ,0 ,0 ,0 } ,{ 280 ,54 ,0 ,0 ,0 } } ,{ { 0 ,0 ,130 ,60 ,1 } ,{ 0 ,0 ,160 ,70 ,2 } ,{ 0 ,0 ,190 ,80 ,3 } ,{ 0 ,0 ,220 ,90 ,4 } ,{ 0 ,0 ,250 ,100 ,5 } ,{ 0 ,0 ,280 ,110 ,6 } ,{ 0 ,0 ,310 ,120 ,7 } ,{ 0 ,0 ,340 ,130 ,8 } ,{ 0 ,0 ,370 ,140 ,9 } ,{ 0 ,0 ,480 ,150 ,10 } ,{ 0 ,0 ,580 ,170 ,10 } ,{ 0 ,0 ,680 ,190 ,10 } ,{ 0 ,0 ,780 ,210 ,10 } ,{ 0 ,0 ,880 ,230 ,10 } ,{ 0 ,0 ,980 ,250 ,10 } ,{ 0 ,0 ,1080 ,270 ,10 } ,{ 0 ,0 ,1180 ,290 ,10 } ,{ 0 ,0 ,1280 ,310 ,10 } } ,{ { 0 ,0 ,200 ,0 ,0 } ,{ 0 ,0 ,400 ,0 ,0 } ,{ 0 ,0 ,600 ,0 ,0 } ,{ 0 ,0 ,800 ,0 ,0 } ,{ 0 ,0 ,1000 ,0 ,0 } ,{ 0 ,0 ,1200 ,0 ,0 } ,{ 0 ,0 ,1400 ,0 ,0 } ,{ 0 ,0 ,1600 ,0 ,0 } ,{ 0 ,0 ,1800 ,0 ,0 } ,{ 0 ,0 ,2000 ,0 ,0 } ,{ 0 ,0 ,2200 ,0 ,0 } ,{ 0 ,0 ,2400 ,0 ,0 } ,{ 0 ,0 ,2600 ,0 ,0 } ,{ 0 ,0 ,2800 ,0 ,0 } ,{ 0 ,0 ,3000 ,0 ,0 } ,{ 0 ,0 ,3200 ,0 ,0 } ,{ 0 ,0 ,3400 ,0 ,0 } ,{ 0 ,0 ,3600 ,0 ,0 } } };

 /**
  * Per skill, the current level and a learned flag (1 once learned). There are nine rows but only
  * six skills have level data; the table is static and shared, and resetSkills clears it.
  */
 public static short[][] skillState={ { 0 ,0 } ,{ 0 ,0 } ,{ 0 ,0 } ,{ 0 ,0 } ,{ 0 ,0 } ,{ 0 ,0 } ,{ 0 ,0 } ,{ 0 ,0 } ,{ 0 ,0 } };

 public static final String[] eventTexts={ "\u5c11\u6797\u5b66\u827a" ,"\u7384\u60b2\u6307\u51fa\u8042\u51e1\u4fee\u4e60\u6613\u7b4b\u7ecf\u4e2d\u7684\u4e00\u5904\u7834\u7efd\uff0c\u60f3\u8981\u89e3\u51b3\u53ea\u6709\u4fee\u4e60\u5c11\u6797\u5bfa\u7684\u53e6\u4e00\u7edd\u5b66\uff0c\u6d17\u9ad3\u7ecf\uff01" ,"\u53e4\u5893" ,"\u5c11\u6797\u5bfa\u5c71\u811a\u4e0b\u7a3b\u9999\u6751\u9644\u8fd1\u7a81\u7136\u51fa\u73b0\u4e00\u5ea7\u53e4\u5893\uff0c\u5438\u5f15\u4e86\u5927\u6279\u6b66\u6797\u4eba\u58eb\u524d\u6765\uff0c\u8042\u51e1\u4e3a\u4e86\u5f97\u77e5\u5176\u4e2d\u865a\u5b9e\uff0c\u51c6\u5907\u968f\u5ba2\u6808\u91cc\u7684\u4e10\u5e2e\u957f\u8001\u94b1\u4e0d\u5c3d\u4e00\u540c\u63a2\u7d22\u53e4\u5893\u3002" ,"\u8fb9\u57ce" ,"\u4e3a\u4e86\u8ffd\u56de\u4e22\u5931\u7684\u5b98\u94f6\uff0c\u89e3\u6551\u88ab\u6293\u53bb\u7684\u6b66\u6797\u4eba\u4e8b\uff0c\u8042\u51e1\u4e0e\u552f\u4e00\u7684\u76ee\u51fb\u8005\u6797\u6708\u82b3\u8d70\u4e0a\u4e86\u53bb\u8fbd\u5317\u8fb9\u57ce\u7684\u8def\u3002" ,"\u592a\u5e73\u738b\u5e9c" ,"\u79cd\u79cd\u7684\u8ff9\u8c61\u90fd\u6307\u51fa\u4e86\u592a\u5e73\u738b\u5e9c\u6700\u53ef\u7591\uff0c\u96be\u9053\u8fd9\u4e00\u5207\u90fd\u662f\u592a\u5e73\u738b\u5e9c\u7684\u9634\u8c0b\u5417\uff1f\u8042\u51e1\u51b3\u5b9a\u4e00\u63a2\u592a\u5e73\u738b\u5e9c\uff0c\u67e5\u51fa\u4e8b\u60c5\u7684\u6240\u6709\u771f\u76f8\uff01" ,"" ,"" ,"" ,"" ,"" ,"" ,"\u6155\u5bb9\u5c71\u5e84" ,"" ,"\u767d\u9a6c\u826f\u9a79" ,"\u901a\u5f80\u8fb9\u57ce\u7684\u9a7f\u9053\u5e38\u53d7\u5f3a\u76d7\u4fb5\u6270\uff0c\u5e2e\u52a9\u9a6c\u884c\u6e05\u527f\u8fd9\u5e2e\u76d7\u532a\uff0c\u4fbf\u80fd\u83b7\u8d60\u767d\u9a6c\u826f\u9a79\u3002" ,"\u626b\u706d\u76d7\u5893\u8d3c" ,"\u7a3b\u9999\u6751\u53e4\u5893\u9644\u8fd1\u805a\u96c6\u4e86\u8bb8\u591a\u76d7\u5893\u8d3c\u548c\u5f3a\u76d7\uff0c\u5835\u4f4f\u4e86\u901a\u5411\u4e1c\u5357\u65b9\u7684\u8def\u3002\u6e05\u527f\u8fd9\u6279\u5f3a\u76d7\uff0c\u5e76\u5230\u8fbe\u4e1c\u5357\u89d2\u5df2\u786e\u5b9a\u9053\u8def\u7545\u901a\u3002" ,"\u6293\u86c7" ,"\u8fb9\u57ce\u5ba2\u6808\u7684\u5546\u4eba\u9700\u8981\u6536\u8d2d\u4e00\u4e9b\u86c7\uff0c\u542c\u8bf4\u4e10\u5e2e\u6709\u4ed6\u9700\u8981\u7684\u86c7\u3002\u5982\u679c\u770b\u5230\u4e86\u4e0d\u59a8\u5e2e\u4ed6\u6293\u6765\uff0c\u9700\u8981\u5341\u4e94\u6761\u3002" ,"\u6797\u6797\u7684\u9e1f" ,"\u8944\u9633\u7684\u5c0f\u5c41\u5b69\u6797\u6797\u517b\u4e86\u516d\u53ea\u9e1f\uff0c\u98de\u5230\u4e86\u57ce\u5e02\u7684\u5404\u5904\uff0c\u53bb\u5e2e\u6797\u6797\u6293\u56de\u8fd9\u4e9b\u9e1f\u3002\u4f1a\u7528\u5230\u8f7b\u529f\u3002" ,"\u8425\u6551\u94c1\u5320\u5f92\u5f1f" ,"\u8944\u9633\u7684\u94c1\u5320\u7684\u5f92\u5f1f\u53bb\u4e1c\u5357\u77ff\u6d1e\u6316\u77ff\uff0c\u81f3\u4eca\u672a\u56de\uff0c\u53ef\u80fd\u9047\u5230\u4e86\u4ec0\u4e48\u5371\u9669\u3002\u77ff\u6d1e\u5e38\u6709\u6bd2\u86c7\u51fa\u6ca1\uff0c\u53bb\u524d\u6700\u540e\u5907\u8db3\u795b\u6bd2\u6563\u3002" ,"\u6bd4\u8bd5\u5439\u7b1b" ,"\u6e14\u6751\u7684\u4e09\u5a03\u9177\u7231\u5439\u7b1b\uff0c\u542c\u95fb\u8042\u51e1\u4e5f\u4f1a\u5439\u7b1b\uff0c\u9042\u60f3\u4e0e\u8042\u51e1\u4e00\u8f83\u9ad8\u4e0b\u3002" ,"\u91c7\u8349\u836f" ,"\u7a3b\u9999\u6751\u7684\u8001\u8005\u9700\u8981\u4e09\u682a\u8349\u836f\uff0c\u8fd9\u79cd\u8349\u836f\u5728\u5c11\u6797\u5c71\u811a\u8349\u4e1b\u91cc\u6709\u3002\u636e\u8bf4\u9e1f\u513f\u5341\u5206\u559c\u6b22\u8fd9\u79cd\u8349\u836f\uff0c\u5e38\u505c\u7559\u5728\u8fd9\u4e9b\u8349\u836f\u65c1\u3002" ,"\u51fb\u9000\u8ffd\u5175" ,"\u5728\u4fdd\u62a4\u7384\u60b2\u65b9\u4e08\u64a4\u79bb\u65f6\uff0c\u51fb\u9000\u6240\u6709\u8ffd\u5175\u3002" ,"\u9632\u5177\u5c5e\u6027" ,"\u9632\u5177\u7684\u9644\u52a0\u5c5e\u6027\u5177\u4f53\u5982\u4f55\uff0c\u95ee\u95ee\u5404\u5730\u7684\u94c1\u5320\uff0c\u518d\u56de\u676d\u5dde\u5ba2\u6808\u544a\u8bc9\u6e38\u5386\u50e7\u4eba\u3002" ,"\u6293\u9e1f" ,"\u82cf\u5dde\u57ce\u7684\u5c0f\u5b69\u5e0c\u671b\u80fd\u6293\u5230\u5bf9\u9762\u5c4b\u9876\u4e0a\u7684\u9e1f\uff0c\u4f46\u662f\u9996\u5148\u5f97\u60f3\u529e\u6cd5\u8df3\u5230\u623f\u5b50\u4e0a\u624d\u884c\u3002" ,"\u9690\u85cf1" ,"\u51b2\u8fdb\u53bb" ,"\u9690\u85cf2" ,"\u4e0d\u51b2\u8fdb\u53bb" ,"\u9690\u85cf3" ,"\u8fdb\u5165\u592a\u5e73\u738b\u5e9c" ,"\u9690\u85cf4" ,"" ,"\u9690\u85cf5" ,"\u90ca\u5916\u5267\u60c5" };

 /**
  * Items match when their names, all 19 stats and all six attackLevels are equal; templateIndex
  * and tier are not compared. displayName must not be null, since equals is called on it.
  */
 public static final boolean isSameItem(Item item,Item other)
 { if(!item.displayName.equals(other.displayName))
    {
      return false;
    }
    for(int i=item.stats.length-1;i>=0;i--)
    { if((item.stats[i]!=other.stats[i]))
      {
        return false;
      }
    }
    for(int i=item.attackLevels.length-1;i>=0;i--)
    { if((item.attackLevels[i]!=other.attackLevels[i]))
      {
        return false;
      }
    }
    return true;
 }

 /**
  * A negative set index gives an empty prefix, which is how createFromIds(-1, subtype) names a
  * plain item.
  */
 private static final String getSetName(short setIndex)
 { if(setIndex>=0)
    {
      return setNames[setIndex];
    }
    return "";
 }

 /**
  * Overwrites stats 0 to 13 from the ranges of set stats[14], then rolls a level for each attack
  * element whose paired stat is nonzero. stats[14] must already hold a set index from 0 to 12.
  */
 private static final void rollStats(Item it)
  {short setIndex=it.stats[14];
    // Row 0 fixes the bound at 14 stats; every set row has the same length.
    for(int stat=0;stat<setStatRanges[0].length;stat++)
    { if(setStatRanges[setIndex][stat].length==0)
      { it.stats[stat]=0;continue;}
     // Stat 3 holds a single value rather than a range in every set row, so it is passed over and
     // stats[3] is left as it was.
     if(stat==3)
        {
          continue;
        }
     // For set 1, stats[0] is drawn between 40 and 80, while stats[2] comes out as 150 because
     // both bounds are 150.
     int v=Chance.randomBetween(setStatRanges[setIndex][stat][0],setStatRanges[setIndex][stat][1]);
      it.stats[stat]=(short)v;
    }
    // Every element from 0 to 5 has a case, so rate is reassigned on each pass and no earlier
    // value carries over.
    short rate=0;
    for(int element=0;element<it.attackLevels.length;element++)
    { switch(element)
      {
        case 0:
            rate=it.stats[11];
            break;
        case 1:
            rate=it.stats[12];
            break;
        case 2:
            rate=it.stats[13];
            break;
        case 3:
            rate=it.stats[4];
            break;
        case 4:
            rate=it.stats[5];
            break;
        case 5:
            rate=it.stats[6];
            break;
      }
      // Elements whose paired stat is 0 are not rolled and keep their level of 0.
      if(rate!=0)
      { // pick a level by walking the cumulative percentages downward from 100
        int roll=Chance.randomInt(100);
        int lowerBound=100;
        // Example for element 0: a roll of 30 misses level 0, which covers 50 to 99, so lowerBound
        // drops to 50, and level 1 covers 15 to 49 and takes it. A roll of 10 falls through to
        // level 2, which covers 0 to 14.
        for(int level=0;level<chanceTable[element].length;level++)
        { if(roll<lowerBound&&roll>=lowerBound-chanceTable[element][level][0]){
           it.attackLevels[element]=(short)(level);
            break;
          }
          lowerBound-=chanceTable[element][level][0];
        }
      }
    }
 }

 /**
  * A negative subtype gives an empty name, leaving only the set prefix.
  */
 private static final String getTypeName(short subtype)
 { if(subtype>=0)
    {
      return subtypeNames[subtype];
    }
    return "";
 }

 /**
  * A negative subtype gives kind -1, which createFromIds stores in stats[16].
  */
 private static final byte getTypeIndex(short subtype)
 { if(subtype>=0)
    {
      return typeOf[subtype];
    }
    return -1;
 }

 /**
  * Adds columns 0 to 2 of the subtype row onto stats 0 to 2 and stores column 3 as the level
  * requirement. For example, set 1 with a rolled stats[0] of 50 and subtype 1 ends with
  * stats[0]=110, stats[2]=150+100=250 and stats[17]=5.
  */
 private static final void applySubtypeStats(Item it)
 {
   short subtype=it.stats[15];
    // Column 3 is the level requirement, so it goes to stats[17] rather than being added to
    // stats[3].
    for(int stat=0;stat<subtypeStats[subtype].length;stat++)
    { if(stat!=3)
      { it.stats[stat]+=subtypeStats[subtype][stat];}
    }
    it.stats[17]=subtypeStats[subtype][3];
 }

 /**
  * setIndex -1 makes a plain item with no random rolls, and subtype -1 skips the subtype amounts.
  * When subtype is used it must be 0 to 12, since it indexes typeOf and subtypeStats.
  */
 public static final Item createFromIds(int setIndex,int subtype)
  { Item it=new Item();
    // stats[14] and stats[15] are set before rollStats and applySubtypeStats, because those
    // methods read them.
    it.stats[16]=getTypeIndex((short)subtype);
    it.stats[14]=(short)setIndex;
    it.stats[15]=(short)subtype;
    if(setIndex>=0)
    {
      rollStats(it);
    }
    if(subtype>=0)
    {
      applySubtypeStats(it);
    }
    it.displayName=getSetName(it.stats[14])+getTypeName(it.stats[15]);
    // Generated items use the subtype itself as their tier.
    it.tier=(short)subtype;
    return it;
 }

 /**
  * Lists each nonzero stat from 0 to 14 with its label, then every attack element whose level is 0
  * or more.
  */
 public String toString()
 { String ft = displayName+":";
    for(int stat=0;stat<attributeNames.length;stat++)
    { if(stats[stat]!=0)
      { ft += "   "+attributeNames[stat]+"="+stats[stat]; }
    }
    ft += "附加攻击属性：";
    for(int element=0;element<attackLevels.length;element++)
    {
      // Template items mark unused elements with -1, so only their real elements appear. Generated
      // items start at 0, so all six elements appear.
      if(attackLevels[element]>=0)
      { ft += attackElementNames[element]+"["+attackLevels[element]+"级];"; }
    }
    return ft;
 }

 public String getName()
 {
    return displayName;
 }

 /**
  * The price lives in stats[2].
  */
 public short getPrice()
 {
    return stats[2];
 }

 /**
  * The kind from typeOf, or -1 when the subtype is negative.
  */
 public short getKind()
 {
    return stats[16];
 }

 /**
  * The level requirement lives in stats[17].
  */
 public short getLevelReq()
 {
    return stats[17];
 }

 /**
  * Builds display text with '&' separators. Each stat appears only when positive, and element
  * levels are shown as stored level + 1, so a stored 0 reads as level 1.
  */
 public String describe()
 {
    String s = "<" + displayName + ">&";
    short n;
    if ((n = stats[0]) > 0) s += "攻击+" + n + ";";
    if ((n = stats[1]) > 0) s += "防御+" + n + ";";
    if ((n = stats[7]) > 0) s += "生命+" + n + ";";
    if ((n = stats[8]) > 0) s += "内力+" + n + ";";
    if ((n = stats[9]) > 0) s += "回血+" + n + ";";
    if ((n = stats[10]) > 0) s += "会心+" + n + ";";
    if ((n = stats[11]) > 0) s += "冰攻:" + (attackLevels[0] + 1) + "级;";
    if ((n = stats[12]) > 0) s += "毒攻:" + (attackLevels[1] + 1) + "级;";
    if ((n = stats[13]) > 0) s += "晕攻:" + (attackLevels[2] + 1) + "级;";
    if ((n = stats[4]) > 0) s += "冰抗:" + (attackLevels[3] + 1) + "级;";
    if ((n = stats[5]) > 0) s += "毒抗:" + (attackLevels[4] + 1) + "级;";
    if ((n = stats[6]) > 0) s += "晕抗:" + (attackLevels[5] + 1) + "级;";
    s += "价钱:" + getPrice() + ";";
    s += "需要等级:" + getLevelReq() + "级;&";
    // The extra note applies only to items with no set (stats[14] == -1) whose kind is 3. Because
    // && stops early, typeOf is indexed only when the set is -1, and stats[15] must then be 0 or
    // more.
    if (stats[14] == -1 && (typeOf[stats[15]]) == 3)
    {
      s += "廉价的饰品。";
    }
    return s;
  }
 
 /**
  * size must be at least 33, since slotIndexMap reaches slot 32. Slots with no mapped stat stay 0.
  */
 public short[] getSlotStats(int size)
 {
    short[] ret = new short[size];
    for(int stat=0;stat<slotIndexMap.length;stat++)
    {
      short slot = slotIndexMap[stat];
      if(slot!=-1)
      {
        ret[slot]=stats[stat];
      }
    }
    return ret;
 }

 /**
  * Returns null for any type other than 1, 3, 5, 7 or 8, so callers must check for it. Each call
  * builds new Item objects from the templates.
  */
 public static final Item[] listGroup(byte type)
 {
   if(type!=1&&type!=3&&type!=5&&type!=7&&type!=8) return null;
   Vector ret=new Vector();
    switch(type)
    { case 1:case 3:case 5:case 7:case 8:
        for(int k=0;k<itemGroups[type].length;k++)
        {
          ret.addElement(createFromTemplate(itemGroups[type][k]));
        }
    }
    Item[] vret=new Item[ret.size()];
    for(int k=0;k<ret.size();k++)
    {
      vret[k]=(Item)ret.elementAt(k);
    }
    return vret;
  }

 /**
  * Returns a copy, so a caller can change the array without touching the shared itemGroups table.
  * type must be 0 to 8.
  */
 public static final byte[] copyGroup(byte type)
 {
   byte[] b=new byte[itemGroups[type].length];
 System.arraycopy(itemGroups[type],0,b,0,b.length);
    return b;
 }

 /**
  * index must be 0 to 27, since it indexes itemNames, itemDefs, itemEffects and itemTiers
  * together. No random rolls happen, and subtype amounts are not added.
  */
 public static final Item createFromTemplate(byte index)
 { Item it=new Item();it.displayName=itemNames[index];
    it.templateIndex=index;
    short[] template=itemDefs[index];
    it.stats[14] = (template[0]);
    it.stats[15] = (template[1]);
    it.stats[16] = getTypeIndex(it.stats[15]);
    short price=template[2];
    it.stats[2] = price;
    short req=template[3];
    it.stats[17] = req;
    // Every element starts at -1 so that only elements named by an effect row get a level.
    for(int i=0;i<it.attackLevels.length;i++)
    {
      it.attackLevels[i]=-1;
    }
    short[][] effects= itemEffects[index];
     // Example for template 0: {0,70,70} sets stats[0]=70, {10,1,1} sets stats[10]=1, and
     // {11,30,30,0} sets stats[11]=30 and attackLevels[0]=0.
     for(int k=0;k<effects.length;k++)
     { if(effects[k].length==4)
       { it.stats[effects[k][0]]=effects[k][1];
         short level=effects[k][3];
         switch(effects[k][0])
           {
           case 4:
       it.attackLevels[3]=level;
       break;
           case 5:
       it.attackLevels[4]=level;
       break;
           case 6:
       it.attackLevels[5]=level;
       break;
           case 11:
       it.attackLevels[0]=level;
       break;
           case 12:
       it.attackLevels[1]=level;
       break;
           case 13:
       it.attackLevels[2]=level;
       break;
       default:
            break;
         }
 }else{
   // Rows with three fields write only the stat value.
   it.stats[effects[k][0]]=effects[k][1];
 }
}
 it.tier=itemTiers[index];
   return it;
 }

 /**
  * Clears both the level and the learned flag in all nine rows.
  */
 public static final void resetSkills()
  {
 for(int pi=0;pi<skillState.length;pi++)
    {
      for(int q=0;q<skillState[pi].length;q++)
      {
        skillState[pi][q]=0;
      }
    }
 }

 /**
  * For skills 0, 4 and 5, each column except 1 removes the current level's amount from its attr
  * and adds the next level's amount. Other skills only advance their level. For example, skill 4
  * going from level 0 to 1 adds 30 to attrs[5], 10 to attrs[7] and 1 to attrs[32].
  */
 public static final void upgradeSkill(byte skillIndex)
 { short statIdx=0;
  // Read before the loop, because column 3 changes attrs[7]; the value from before and the value
  // after are passed to the two calls at the end.
  short oldMaxMp=GameWorld.player.attrs[7];
if((skillIndex==0||skillIndex==4||skillIndex==5))
  { for(int li=0;li<skillStatIndexes.length;li++)
    { if(li==1)continue;
      statIdx=skillStatIndexes[li];
      short currentSkillLevel=getSkillLevel(skillIndex);
      int oldContrib=getSkillParam(skillIndex,(byte)li);
      GameWorld.player.attrs[statIdx]-=oldContrib;
      // currentSkillLevel + 1 must be 17 or less, or this indexes past the last level row.
      GameWorld.player.attrs[statIdx]+=skillLevels[skillIndex][currentSkillLevel+1][li];
    }
  }
  // The level is raised only after the loop, so getSkillLevel and getSkillParam still return the
  // old level while the old amounts are being removed.
  skillState[skillIndex][0]++;
  GameWorld.player.removeStatBonus(oldMaxMp);
  GameWorld.player.addStatBonus(GameWorld.player.attrs[7]);
 }

 public static final short getSkillLevel(byte skillIndex)
 {
    return skillState[skillIndex][0];
 }

 /**
  * Sets the learned flag and, for skills 0, 4 and 5, adds the level-0 amounts, for example 200 to
  * attrs[5] for skill 5. Each call adds them again, so this is meant to run once per skill.
  */
 public static final void learnSkill(byte skillId)
  {
  skillState[skillId][1]=1;
if((skillId==0||skillId==4||skillId==5))
    { short statIdx=0;
      short oldMaxMp=GameWorld.player.attrs[7];
      for(int li=0;li<skillStatIndexes.length;li++)
      {
        if(li==1)continue;
         statIdx=skillStatIndexes[li];
        GameWorld.player.attrs[statIdx]+=skillLevels[skillId][0][li];
      }
      GameWorld.player.removeStatBonus(oldMaxMp);
      GameWorld.player.addStatBonus(GameWorld.player.attrs[7]);
    }
 }

 public static final boolean isLearned(byte skillIndex)
  {
    return skillState[skillIndex][1]==1;
  }

 /**
  * Returns 30000 for an id outside 0 to 5 or an unlearned skill. Otherwise it returns column 1 at
  * the current level; for example skill 1 at level 2 costs 30.
  */
 public static final int getSkillCost(byte skillId)
 {if(skillId>=6||skillId<0)
  {
      return 30000;
    }
    if(isLearned(skillId))
    { short level=getSkillLevel(skillId);
      return skillLevels[skillId][level][1];
    }
    return 30000;
 }

 /**
  * upgradeSkill calls this to read the amount the current level contributed, so it can subtract it
  * before adding the next level's.
  */
 public static final int getSkillParam(byte skillId,byte paramType)
 { byte level=(byte)getSkillLevel(skillId);
    return skillLevels[skillId][level][paramType];
 }

 /**
  * skillNo must be 0 to 5 to index skillDescriptions. The level is shown 1-based, so a stored
  * level of 0 displays as 1.
  */
 public static String describeSkill(int skillNo)
 { String st=(skillDescriptions[skillNo]+"&");
    if(isLearned((byte)skillNo))
    { st+=("[当前级别:"+(skillState[skillNo][0]+1)+"级"+"]");
    }else{
  st+=("[尚未习得]"); }
    return st;
 }

 /**
  * A negative code returns null, and codes 0 to 99 are subtypes (0 to 12 in practice, since they
  * index typeOf). About half of the item drops get a random set from the kind's pool, and the rest
  * are plain items. Codes from 100 up add code - 100 to tips as a string and return null; for
  * example 105 adds "5".
  */
 public static final Item randomDrop(int dropCode,Vector tips)
 {
    if(dropCode<0)
    {
      return null;
    }
    if(dropCode<100)
    { if(Chance.chance(50))
      { int pick=-1;byte kind=typeOf[dropCode];
        pick=Chance.randomInt(randomPools[kind].length);
	return createFromIds(randomPools[kind][pick],dropCode);
      }
      return createFromIds(-1,dropCode);
    }
    dropCode-=100;
    tips.addElement(String.valueOf(dropCode));
    return null;
 }
 
 /**
  * Thirteen rows, one per set index, each with 14 stat entries. An empty entry makes rollStats
  * zero the stat, a pair gives inclusive bounds for Chance.randomBetween, and the single value at
  * position 3 is passed over by rollStats.
  */
 static
 {
	setStatRanges=new short[][][] {
      { new short[0] ,new short[0] ,new short[0] ,{ 0 } ,new short[0]
	,new short[0] ,new short[0] ,new short[0] ,new short[0] ,new short[0] ,new short[0]
	,new short[0] ,new short[0] ,new short[0] }
      , { { 40 ,80 } ,new short[0] ,{ 150 ,150 } ,{ 2 } ,new short[0]
	,new short[0] ,new short[0] ,new short[0] ,new short[0] ,new short[0] ,{ 1 ,5 }
	,{ 30 ,30 } ,new short[0] ,new short[0] }
      , { { 40 ,80 } ,new short[0] ,{ 150 ,150 } ,{ 2 } ,new short[0]
	,new short[0] ,new short[0] ,new short[0] ,new short[0] ,new short[0] ,{ 1 ,5 }
	,new short[0] ,new short[0] ,{ 30 ,30 } }
      , { { 40 ,80 } ,new short[0] ,{ 150 ,150 } ,{ 2 } ,new short[0]
	,new short[0] ,new short[0] ,new short[0] ,new short[0] ,new short[0] ,{ 1 ,5 }
	,new short[0] ,{ 30 ,30 } ,new short[0] }
      , { { 60 ,120 } ,new short[0] ,{ 450 ,450 } ,{ 4 } ,new short[0]
	,new short[0] ,new short[0] ,new short[0] ,new short[0] ,new short[0] ,{ 5 ,10 }
	,{ 30 ,30 } ,{ 30 ,30 } ,{ 30 ,30 } }
      , { new short[0] ,new short[0] ,new short[0] ,{ 0 } ,new short[0]
	,new short[0] ,new short[0] ,new short[0] ,new short[0] ,new short[0] ,new short[0]
	,new short[0] ,new short[0] ,new short[0] }
      , { new short[0] ,{ 20 ,60 } ,{ 200 ,200 } ,{ 1 } ,new short[0]
	,{ 100 ,100 } ,new short[0] ,new short[0] ,new short[0] ,new short[0] ,new short[0]
	,new short[0] ,new short[0] ,new short[0] }
      , { new short[0] ,{ 20 ,60 } ,{ 200 ,200 } ,{ 1 } ,{ 100 ,100 }
	,new short[0] ,new short[0] ,new short[0] ,new short[0] ,new short[0] ,new short[0]
	,new short[0] ,new short[0] ,new short[0] }
      , { new short[0] ,{ 20 ,60 } ,{ 200 ,200 } ,{ 1 } ,new short[0]
	,new short[0] ,{ 100 ,100 } ,new short[0] ,new short[0] ,new short[0] ,new short[0]
	,new short[0] ,new short[0] ,new short[0] }
      , { new short[0] ,{ 30 ,80 } ,{ 400 ,400 } ,{ 3 } ,{ 100 ,100 }
	,{ 100 ,100 } ,{ 100 ,100 } ,new short[0] ,new short[0] ,new short[0] ,new short[0]
	,new short[0] ,new short[0] ,new short[0] }
      , { new short[0] ,new short[0] ,new short[0] ,{ 0 } ,new short[0]
	,new short[0] ,new short[0] ,new short[0] ,new short[0] ,new short[0] ,new short[0]
	,new short[0] ,new short[0] ,new short[0] }
      , { new short[0] ,new short[0] ,{ 300 ,300 } ,{ 3 } ,new short[0]
	,new short[0] ,new short[0] ,{ 150 ,500 } ,{ 15 ,100 } ,{ 1 ,30 } ,new short[0]
	,new short[0] ,new short[0] ,new short[0] }
      , { new short[0] ,new short[0] ,{ 300 ,300 } ,{ 3 } ,new short[0]
	,new short[0] ,new short[0] ,{ 50 ,200 } ,{ 60 ,140 } ,{ 3 ,15 } ,new short[0]
	,new short[0] ,new short[0] ,new short[0] }
	};
 }
}
