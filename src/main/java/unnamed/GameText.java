/*
 * Fills a fixed table of 72 text buffers once, when the class is first loaded. Slots not set here
 * stay null until other code puts buffers in them. The entries are StringBuffers rather than
 * Strings, so code that holds the table can change a text in place.
 */
package unnamed;

/**
 * Every text of the game. The first text entry of the resources makes this table the game's
 * GameCanvas.textBuffers. Slots 23 to 29 are SpriteManager's pool for text sprites and 69 to 71 the
 * 1, 2 and 3 digit buffers of drawNumber.
 */
public class GameText {

    /**
     * With 72 slots, the highest valid index is 71, the three-digit buffer; any index from 72 up
     * throws.
     */
    public static StringBuffer[] texts = new StringBuffer[72];

    static {
        texts[0] = new StringBuffer("\u5b9d\u77f3\u5854\n\n\u6b22\u8fce\u6765\u5230\u5b9d\u77f3\u5854!\n\n\u6309\u786e\u5b9a\u952e\u8fdb\u5165\u83dc\u5355");
        texts[1] = new StringBuffer("\u7ee7\u7eed\u6311\u6218#A0030000N00\n\u5f00\u59cb\u6311\u6218#A0030000V00\n#O0010801V00\n\u5e2e\u52a9#A0011200V00\n\u66f4\u591a\u6e38\u620f#A0060000V00\n\u9000\u51fa#A0050000V00");
        texts[2] = new StringBuffer("#W10660010000\u5e2e\u52a9\n\n\u7528\u65b9\u5411\u952e\u79fb\u52a8\u5149\u6807,\u6309\u786e\u5b9a\u952e\u4ea4\u6362\u4e24\u9897\u5b9d\u77f3\u3002\n\n\u4e09\u9897\u6216\u66f4\u591a\u540c\u8272\u7684\u5b9d\u77f3\u8fde\u6210\u4e00\u7ebf\u5c31\u4f1a\u6d88\u5931,\u4e0a\u9762\u7684\u5b9d\u77f3\u968f\u4e4b\u843d\u4e0b\u3002\n\n\u5b9d\u77f3#P0650000V00\n\n\u4e00\u6b21\u6d88\u9664\u7684\u5b9d\u77f3\u8d8a\u591a,\u5f97\u5206\u8d8a\u9ad8\u3002\u8fde\u7eed\u6d88\u9664\u8fd8\u6709\u989d\u5916\u5956\u52b1\u3002\n\n\u628a\u5b9d\u77f3\u5854\u5168\u90e8\u6d88\u9664\u5373\u53ef\u8fdb\u5165\u4e0b\u4e00\u5173\u3002\n\n\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u83dc\u5355\u3002\n\n\u7248\u672c#R0060000V00");
        texts[3] = new StringBuffer("\u7b2c1\u5173\n\n\u6e38\u620f\u8fdb\u884c\u4e2d\n\n\u8fd4\u56de\u83dc\u5355#A0040000V00");
        // Texts 4 and 5 are the two values of cycle row 1 in GameCanvas.cycleTable, so stepping
        // that cycle moves between these two texts.
        texts[4] = new StringBuffer("\u97f3\u4e50:\u5f00");
        texts[5] = new StringBuffer("\u97f3\u4e50:\u5173");
        texts[6] = new StringBuffer("1.0.0");
        // Each digit buffer starts at the length its slot stands for: one, two or three zeros.
        texts[69] = new StringBuffer("0");
        texts[70] = new StringBuffer("00");
        texts[71] = new StringBuffer("000");
    }
}
