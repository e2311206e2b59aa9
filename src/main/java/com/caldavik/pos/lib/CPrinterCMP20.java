/*
 * Turns receipt data into 32-character text rows and sends them to a CMP-20 thermal printer
 * through the Citizen ESCPOSPrinter library. start connects through CMDCitizen and creates
 * mPrinter only on success, so every printing call depends on a successful start, and stop must
 * follow start because mCitizen is created there. The format methods split long names with
 * splitText into the shared scratch list mTexts and append CRow objects to mRows. printRow and the
 * other print methods build escape-sequence prefixes and write straight to the printer, most of
 * them adding to the mLines counter. The pizza, topping and set-item hooks reuse the same few
 * column layouts.
 */
package com.caldavik.pos.lib;

import android.content.Context;

import com.citizen.jpos.printer.ESCPOSPrinter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能： Thermal printer class. <br>
 * Note: This class is for the printer model: CMP-20. <br>
 */
public class CPrinterCMP20 extends CPrinterBase {
    /**
     * Appended by printRow to end every row.
     */
    private static final char LF = '\n';
    private static final char ESC = 0x1B;

    /**
     * Width of the name column in formatMenuItem; with a 4-wide amount, an 8-wide price and two
     * separating spaces it fills LEN_MAX exactly (4 + 1 + 18 + 1 + 8 = 32).
     */
    private static final int LEN_CENTER = 18;
    /**
     * Characters per printed line; every row layout below adds up to this width.
     */
    private static final int LEN_MAX = 32;

    private CMDCitizen mCitizen;
    private ESCPOSPrinter mPrinter;
    /**
     * Scratch list shared by every format method: each method reads it right after its own
     * splitText call, so no method may rely on its content across calls.
     */
    private List<String> mTexts;

    public CPrinterCMP20(Context context) {
        super(context);
        mTexts = new ArrayList<String>();
    }

    @Override
    public boolean start() {
        mCitizen = new CMDCitizen(mContext);
        mCitizen.start(MercuryPOSApp.appMobileDeviceNetwork);
        // On failure false is returned and mPrinter is not created, so the print methods must not
        // be called.
        boolean succ = mCitizen.connect(MercuryPOSApp.appMobileDeviceAddress, true);
        if (succ) {
            // 链接成功初始化打印
            mPrinter = new ESCPOSPrinter();
        }
        return succ;
    }

    @Override
    public void stop() {
        mCitizen.stop();
    }

    // 输出一项菜单组
    @Override
    protected void formatMenuGroup(String ... datas) {
        // The group name is split to 31 characters so that the leading space keeps each row at 32.
        if(datas.length >= 1) {
            splitText(datas[0], LEN_MAX - 1, mTexts);
            for (int i = 0; i < mTexts.size(); i++) {
                String text = " " + mTexts.get(i);
                mRows.add(new CRow(text, 0, 0, false, false, false));
            }
        }
    }

    // 输出一项菜单内容, datas --> mAmt, mName, mPrice
    @Override
    protected void formatMenuItem(boolean bold, String ... datas) {
        if(datas.length >= 3) {
            // Only the name (datas[1]) is split; the amount and price appear once, on the first
            // row.
            splitText(datas[1], LEN_CENTER, mTexts);
            // When splitText yields no pieces nothing is added, amount and price included.
            if (mTexts.size() == 0) {
                return;
            }
            String text = String.format("%4s %-18s %8s", datas[0], mTexts.get(0), datas[2]);
            mRows.add(new CRow(text, 0, 0, bold, false, false));
            for (int i = 1; i < mTexts.size(); i++) {
                // Continuation rows are indented 5 spaces so they line up under the name column
                // (4-wide amount plus one space).
                text = stringOfChar(' ', 5) + mTexts.get(i);
                mRows.add(new CRow(text, 0, 0, bold, false, false));
            }
        }
    }

    // 输出选择项类别
    @Override
    protected void formatChoiceSet(String ... datas) {
        if(datas.length >= 1) {
            // Split to 17 characters; with the 6-space indent each row uses at most 23 of the 32
            // columns.
            splitText(datas[0], LEN_MAX - 15, mTexts);
            if (mTexts.size() == 0) {
                return;
            }
            for (int i = 0; i < mTexts.size(); i++) {
                String text = stringOfChar(' ', 6) + mTexts.get(i);
                mRows.add(new CRow(text, 0, 0, false, false, false));
            }
        }
    }

    // 输出选择项内容
    @Override
    protected void formatChoice(String ... datas) {
        if(datas.length >= 3) {
            splitText(datas[1], LEN_MAX - 16, mTexts);
            if (mTexts.size() == 0) {
                return;
            }
            // Layout 4 + 3 + 16 + 1 + 8 = 32: the wider gap before the name sets choices further
            // in than menu items, and continuation rows use 7 spaces to stay under the name.
            String text = String.format("%4s   %-16s %8s", datas[0], mTexts.get(0), datas[2]);
            mRows.add(new CRow(text, 0, 0, false, false, false));
            for (int i = 1; i < mTexts.size(); i++) {
                text = stringOfChar(' ', 7) + mTexts.get(i);
                mRows.add(new CRow(text, 0, 0, false, false, false));
            }
        }
    }

    // 输出折扣项内容
    @Override
    protected void formatDiscount(String ... datas) {
        if(datas.length >= 3) {
            splitText(datas[1], LEN_MAX - 15, mTexts);
            if (mTexts.size() == 0) {
                return;
            }
            // Layout 4 + 2 + 17 + 1 + 8 = 32; the name is split to LEN_MAX - 15 = 17 and
            // continuation rows are indented 6 to start under it.
            String text = String.format("%4s  %-17s %8s", datas[0], mTexts.get(0), datas[2]);
            mRows.add(new CRow(text, 0, 0, false, false, false));
            for (int i = 1; i < mTexts.size(); i++) {
                text = stringOfChar(' ', 6) + mTexts.get(i);
                mRows.add(new CRow(text, 0, 0, false, false, false));
            }
        }
    }

    // 输出一项披萨规格
    @Override
    protected void formatPizzaSize(String ... datas) {
        // Pizza size and crust rows reuse the discount layout, so they need the same three values.
        formatDiscount(datas);
    }

    // 输出一项披萨饼底
    @Override
    protected void formatPizzaCurst(String ... datas) {
        formatDiscount(datas);
    }

    // 输出一项披萨切片
    @Override
    protected void formatPizzaSlice(String ... datas) {
        // Slices use the one-column choice-set layout, reading only datas[0].
        formatChoiceSet(datas);
    }

    // 输出一项配料
    @Override
    protected void formatTopping(String ... datas) {
        // Toppings share the choice layout: amount, name, price.
        formatChoice(datas);
    }

    // 输出一项套餐子项目
    @Override
    protected void formatSetItem(String ... datas) {
        // Set items print like menu items but never bold.
        formatMenuItem(false, datas);
    }

    // 输出金额行
    @Override
    protected void formatAmount(boolean bold, String ... datas) {
        if (datas.length >= 2) {
            // Label padded to 23, a space and an 8-wide right-aligned value give 32; a longer
            // label is not cut, so the row then runs past the line width.
            String text = String.format("%-23s %8s", datas[0], datas[1]);
            mRows.add(new CRow(text, 0, 0, bold, false, false));
        }
    }

    /**
     * 功能：输出信用卡免签购票的信息, 一列或者两列文本.
     *       Left part  : datas[0].
     *       Right part: datas[1], right aligned.
     * @param bold      If true print bold characters.
     * @param underline If true print underlined characters.
     * @return           True : successful, false: failed.
     */
    @Override
    protected boolean printCCTicket2Field(boolean bold, boolean underline, String ... datas) {
        boolean finished = false;
        if (datas.length >= 1) {
            String text;
            if (datas.length > 1) {
                // Builds a width format at run time: for a 5-character left part space is 27,
                // giving %27s, so the right part ends at column 32. When the left part already
                // fills the line the right part is dropped.
                int space = LEN_MAX - datas[0].length();
                if (space < 1) {
                    text = datas[0];
                } else {
                    text = String.format("%%%ds", space);
                    text = datas[0] + String.format(text, datas[1]);
                }
            } else {
                text = datas[0];
            }
            // Unlike the format methods this prints at once instead of collecting rows in mRows.
            finished = printRow(new CRow(text, 0, 0, bold, underline, false));
        }
        return finished;
    }

   /**
     * 功能：打印条码信息。 <br>
     * @param code 需要打印的数字.
     * @return     True : successful, false: failed.
     */
    @Override
    protected boolean printBarCode(String code) {
        mLines = mLines + 1;
        // The barcode goes straight to the printer and the call always reports success.
        mPrinter.printBarCode(code, 101, 40, 2, 1, 0);
        return true;
    }

    // 格式化单行文本
    @Override
    protected boolean printRow(CRow row) {
        boolean ret = false;
        try {
            String text;
            // Alignment 1 and 2 pick their own prefixes and any other value falls back to the
            // default; the size, bold and underline prefixes are appended after it, all before the
            // content.
            switch (row.Alignment) {
                case 1:
                    text = ESC + "|rA";
                    break;
                case 2:
                    text = ESC + "|cA";
                    break;
                default:
                    text = ESC + "|lA";
                    break;
            }
            if (row.Size > 0) {
                text += ESC + "|2C";
            }
            if (row.Bold) {
                text += ESC + "|bC";
            }
            if (row.Underline) {
                text += ESC + "|uC";
            }
            // Each CRow becomes one printer line ended by LF and counted once in mLines.
            text += row.Content + LF;
            mLines = mLines + 1;
            mPrinter.printNormal(text);
            ret = true;
        } catch (UnsupportedEncodingException e) {
            DialogMessage.showError(mContext, e.getMessage());
        }
        return ret;
    }

    /**
     * 功能：打印指定内容, 左对齐并补足整行长度。 <br>
     * @param content   Text to print.
     * @param size      Character size, greater than 0 prints double size.
     * @param bold      If true print bold characters.
     * @param underline If true print underlined characters.
     * @param italic    If true print italic characters.
     * @return          True : successful, false: failed.
     */
    @Override
    public boolean printDirectFullRow(String content, int size, boolean bold, boolean underline, boolean italic) {
        String text;
        // Pads on the right to the full 32 columns; longer content is kept whole, not cut.
        // Alignment is fixed at 0, the default prefix.
        text = String.format("%-32s", content);
        return printRow(new CRow(text, 0, size, bold, underline, italic));
    }

    @Override
    public void lineFeed(int lines) {
        // mLines grows by one per call whatever number of lines is fed.
        mLines = mLines + 1;
        mPrinter.lineFeed(lines);
    }

    // Feed paper and cut paper
    @Override
    public boolean feedAndCut() {
        boolean ret = false;
        try {
            // Feed and cut is a single escape sequence sent as text; it does not change mLines.
            mPrinter.printNormal(ESC + "|#fP");
            ret = true;
        } catch (UnsupportedEncodingException e) {
            DialogMessage.showError(mContext, e.getMessage());
        }
        return ret;
    }

    // 功能：返回打印机的当前状态, 未知状态返回255
    @Override
    public int getPrinterStatus() {
        int curState;
        // Raw values 0x00 and 0x08 both map to 0 and each other listed single-bit value maps to
        // its own code; any other value, including combined bits, gives 255.
        int state = mPrinter.status();
        switch (state) {
            case 0x00:
            case 0x08:
                curState = 0;
                break;
            case 0x10: curState = 3; break;
            case 0x20: curState = 2; break;
            case 0x40: curState = 5; break;
            case 0x80: curState = 4; break;
            case 0x01: curState = 1; break;
            default: curState = 255; break;
        }
        return curState;
    }
}
