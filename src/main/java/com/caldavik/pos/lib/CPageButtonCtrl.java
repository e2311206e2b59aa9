/*
 * Loads the enabled buttons of one page into a flat, row-major list for a rows-by-cols grid, with
 * null for empty cells and trailing nulls trimmed, so a cell sits at index row * cols + col.
 * Example: a 2-by-3 grid with buttons at (0,0) and (1,0) yields [b00, null, null, b10].
 */
package com.caldavik.pos.lib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CPageButtonCtrl
{
    private List<CPageButton> mButtons = new ArrayList<CPageButton>();
    private int mRows;
    private int mCols;

    public CPageButtonCtrl(int rows, int cols)
    {
        mRows = rows;
        mCols = cols;
    }

    /**
     * Linear scan that returns the first button at the given cell, or null. If several share a
     * cell, the earliest in query order wins.
     */
    private CPageButton search(List<CPageButton> buttons, int row, int col)
    {
        CPageButton button = null;
        Iterator<CPageButton> iter = buttons.iterator();
        while (iter.hasNext())
        {
            CPageButton b = iter.next();
            if (b.getRow() == row && b.getCol() == col)
            {
                button = b;
                break;
            }
        }
        return button;
    }

    /**
     * Returns true on success. Any exception is logged and the method returns false, and mButtons
     * is unchanged if the failure came before it was cleared. Buttons outside the grid are
     * dropped.
     */
    public boolean loadFromDB(SKDBCtrl dbCtrl, int pageId)
    {
        boolean ret = false;
        List<CPageButton> buttons = new ArrayList<CPageButton>();
        buttons.clear();

        try
        {
            String sql;

            sql = String.format("select * from posFunButtons where Enabled = 1 and PageId = %d " +
                            "order by RowIndex, ColIndex", pageId);
            SKRecordset datas = dbCtrl.openQuest(sql);
            CPageButton button;
            try
            {
                while (datas.next())
                {
                    button = CPageButton.loadData(datas);
                    buttons.add(button);
                }
            }
            finally
            {
                datas.close();
            }

            mButtons.clear();

            // Lay out buttons row by row; empty cells are kept as null
            for (int row = 0; row < mRows; row++)
            {
                for (int col=0; col < mCols; col++)
                {
                    mButtons.add(search(buttons, row, col));
                }
            }
            // Drop trailing empty cells
            for (int i = mButtons.size() - 1; i >=0; i--)
            {
                if (mButtons.get(i) == null)
                    mButtons.remove(i);
                else
                    break;
            }
            return true;
        }
        catch (Exception e)
        {
            CLogMgmt.writeError(2, this.getClass().getSimpleName(),
                    new Exception(e.getMessage()));
        }

        return ret;
    }

    /**
     * Returns the live internal list, not a copy.
     */
    public List<CPageButton> getButtons()
    {
        return mButtons;
    }
}
