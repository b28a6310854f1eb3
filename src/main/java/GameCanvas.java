/*
 * Runs a turn-based tactics game on a 16-by-16 isometric board as one state machine keyed by phase
 * and subPhase. paint dispatches on phase to routines that both draw and advance state, while
 * keyPressed dispatches on the same phase to input handlers that change phase or subPhase and ask
 * for a repaint. The board, unit sprites and info strip are drawn into backBuffer, which is copied
 * to the screen before cursors, menus and numbers are drawn over it. Phases 17 to 58 show logos
 * and load images one step per paint, startChapter sets up each stage, 300 to 600 run the hero
 * turn, 1000 to 1300 the enemy turn, and a record store keeps progress.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

class GameCanvas extends FullCanvas {

    /**
     * Cells drawn per isometric row in drawMap. startChapter sets it to 4, so each row covers four
     * cells placed 38 px apart.
     */
    private int drawPasses;
    /**
     * Exclusive upper bound of drawMap's ring loop. startChapter sets 11, which draws rings 1 to
     * 10, so screenY runs from -10 to 80 in 10 px steps.
     */
    private int viewRange;
    /**
     * Stays 0 until the first paint in phase 600. While it is 0, enterMapAt on stage 1 treats a
     * packed cell of 0 as cell (6,6).
     */
    private byte firstRun = 0;
    /**
     * Slot of the unit being attacked or healed, or of the hero an enemy heads for; -1 when no
     * such unit was found.
     */
    private int targetIndex;
    /**
     * Screen-sized image created once in phase 21. drawMap, drawUnitInfo, the battle backdrop and
     * the cutscene dialogs draw into it through backGraphics, and drawBackBuffer copies it to the
     * screen.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    /**
     * Five images b0 to b4 used for terrain highlights and the battle backdrop; the array is
     * created in phase 21 and filled in phase 52.
     */
    private Image[] tileImages;
    public static GameCanvas instance;
    /**
     * scrollX and scrollY name the board cell that projectToScreen places at screen point (57,
     * 50); changing either by one pans the whole view by one cell.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Thirteen unit slots: 0-3 are the heroes (saved and loaded), the rest enemies, and active
     * marks a slot in play. brushValue is level << 8 | experience.
     * In steps, bits 0-1 are the acted flag, bits 2-3 the side (1 heroes, 0 enemies), and bits
     * 8-11 select range and stride.
     */
    private TileBrush[] units;
    private Image arrowImage;
    private Image markerImage;
    /**
     * Priority of the sound last started by playSound. It is declared volatile so a write from one
     * thread is seen by the others, and it is 0 until playSound first succeeds.
     */
    private volatile int soundPriority;
    /**
     * A TileBrush used here only for its col, row and active fields. It is the board cursor on the
     * hero turn and, on the enemy turn, the cell the moving enemy walks toward.
     */
    private TileBrush cursor;
    /**
     * Two images drawn next to the struck unit on strike frames of the melee and enemy skill
     * animations.
     */
    private Image[] effectImages;
    private Image selectImage;
    /**
     * Dialogue lines indexed by drawDialog's line argument. Entries 0, 1 and 2 are the questions
     * asking whether the player is ready, wants to save, or wants to load.
     */
    private final String[] dialogTexts;
    boolean showTerrain;
    public boolean exitRequested;
    private int menuIndex;
    /**
     * Shared scratch value whose meaning depends on phase: a menu row, a defeated slot, the damage
     * just dealt, the number of affordable skills, the remaining movement budget, or experience
     * awarded. Any step that reads it must run before the next step reuses it.
     */
    private int choice;
    /**
     * Scratch value: the yes/no row of the save and load prompts, a loop counter, the real amount
     * healed, or the unit under the cursor in drawHeroMove.
     */
    private int subIndex;
    /**
     * Scratch value: the selected unit's level in drawMagicMenu, the unit under the cursor, or the
     * result of chooseMoveTarget.
     */
    private int tempValue;
    /**
     * Highlighted row of the skill list. It is later reused as the heal amount, 50 or 100, and as
     * a distance in selectNextUnit.
     */
    private int selectIndex;
    /**
     * Holds the experience awarded for a hit in drawBattleScene, and the shortest distance found
     * so far in selectNextUnit.
     */
    private int damage;
    /**
     * Eight pages of five lines each, shown by drawHelpPage; pageIndex selects the page and wraps
     * over 0 to 7.
     */
    private final String[][] helpTexts;
    private int pageIndex;
    /**
     * Six action icons: 0 to 2 are the plain left, right and upper icons, and 3 to 5 the
     * highlighted versions drawn for attack, skill and wait.
     */
    private Image[] iconImages;
    /**
     * offsetX and offsetY are set to 0 in the constructor and are added to every back-buffer copy
     * and translate call, so they shift the whole picture together.
     */
    private int offsetX;
    private Image arrowDownImage;
    /**
     * Graphics from the latest paint call. keyPressed passes it to the input handlers, which draw
     * with it outside paint.
     */
    private Graphics currentGraphics;
    /**
     * Public value set to 50 during battle motion and to 300 on the frames that deal damage or end
     * a level-up.
     */
    public int delay;
    /**
     * Board grid, created in phase 52. The code treats getTile as the slot of the unit in a cell,
     * with -1 for an empty cell, and getFlag as a per-cell marker where 1 and 2 select highlight
     * images and 100 blocks movement.
     */
    private TileGrid map;
    /**
     * Five chapters of seven lines each; drawStoryPage reads entries chapter * 7 through chapter *
     * 7 + 6.
     */
    private final String[] storyTexts;
    private robot host;
    Image mobileLogo;
    boolean loadedFlag;
    String pendingText;
    /**
     * Eight display names, indexed by brushType in drawUnitInfo and by faction % 8 in drawDialog.
     */
    public static final String[] factionNames = {" 墨 鸦", " 南 瓜", " 山 岚", " 蓝 矾", " 妖 王", " 序 法", " 妖 兽", " 妖 狂"};
    /**
     * 32 sprites loaded in phase 54 as four sets of eight, at index set * 8 + brushType. Sets 0
     * and 2 are drawn as the top and bottom halves of a unit, and sets 1 and 3 as the alternate
     * pair used on strike frames.
     */
    public Image[] unitFrames;
    /**
     * savedInputEnabled, savedPhase and savedSubPhase hold the state interrupted by the pause
     * menu; the right soft key in phase 1700 restores all three.
     */
    private boolean savedInputEnabled;
    private int savedPhase;
    private int savedSubPhase;
    boolean hasMusic;
    boolean hasSound;
    /**
     * True when the next splash paint must draw its image and start the timer; it is set back to
     * true once the 1.5 s wait ends.
     */
    boolean showSplash;
    /**
     * Time at which the current splash image was first drawn.
     */
    long splashStart;
    long unusedTimerA;
    /**
     * Time the logo of phase 50 was drawn; 0 means it has not been drawn yet.
     */
    long loadStart;
    long loadNow;
    long unusedTimerB;
    long now;
    /**
     * Created on first use by randomRange.
     */
    private Random random;
    boolean showCursor;
    long unusedTimerC;
    /**
     * Output of projectToScreen. Each caller reads screenX and screenY right after projecting,
     * before another projection overwrites them.
     */
    private int screenX;
    private int screenY;
    /**
     * Cell the cursor last rested on over a unit, set by drawHeroMap; enterMapAt moves the
     * selected unit back there to undo a move.
     */
    private int cursorPacked;
    private Image cursorIcon;
    /**
     * Slot of the unit acting now: the unit under the cursor during the hero turn, or the enemy
     * picked by findAvailableUnit during the enemy turn. The movement, range and battle methods
     * all read it.
     */
    private int selectedUnit;
    /**
     * Chosen action. For heroes 1 waits, 2 attacks and 3 opens the skill list. For enemies 1 moves
     * without attacking, 2 is melee, and 4 and 5 are the two enemy skills.
     */
    private int actionType;
    /**
     * True while the pause menu shows help pages instead of its three entries.
     */
    private boolean showingPauseHelp;
    /**
     * Public flag cleared while an animation, load or save runs and set when a screen waits for
     * keys.
     */
    public boolean inputEnabled;
    private Sound sound;
    Image splashImage;
    /**
     * Six skill effect sprites s0 to s5, loaded in phase 57 and chosen by scene in drawBattleScene
     * and drawSecondSkill.
     */
    private Image[] effectFrames;
    /**
     * Six names: heroes other than slot 2 list entries 0 to 2, and slot 2 lists entries 3 to 5.
     */
    private final String[] skillNames;
    /**
     * Top-level state read by both paint and keyPressed. Values used are 17, -17, 20, 21, 50 to
     * 58, 60, 100 to 600 in steps of 100, 1000 to 1300, 1500, 1600 and 1700.
     */
    private int phase;
    /**
     * Step within the current phase. Many steps double as frame counters that the drawing routines
     * advance by one per paint.
     */
    private int subPhase;
    private Image logoImage;
    private int offsetY;
    /**
     * Chapter number; 1 to 8 place units in startChapter, drawVictory raises it, and it is saved
     * and loaded with the heroes' levels.
     */
    private int stage;

    /**
     * Only fields and four images are set up here. units, map, backBuffer and the other images are
     * created later in phases 21 to 58, so paint must pass through those phases before any game
     * phase runs.
     */
    public GameCanvas(robot host) {
        super();
        this.pendingText = null;
        this.showTerrain = true;
        this.showCursor = true;
        this.hasMusic = true;
        this.hasSound = true;
        this.showSplash = true;
        this.loadedFlag = true;
        this.delay = 100;
        this.inputEnabled = false;
        this.firstRun = 0;
        this.helpTexts = new String[][]{{"移动光标选取到人", "物按确认键后游戏", "会显示这个人物的", "可移动范围，移动", "光标确定行进路线"}, {"，到达后使用方向", "键选择攻击方式和", "目标，使用取消键", "取消人物动作或调", "整行动的次序。"}, {"LV : 等    级", "EX : 经验值", "HP : 生命值", "MP : 技能值", "       "}, {"     << 基本移动 >>", "  移动:2,4,6,8键", "  左软键:确定", "  右软键:取消", "  #键:回合结束"}, {"     << 菜单移动 >>", "5键:选中人物", "左软键:呼出菜单,", "选中人物确定.", "右软键:取消"}, {"     <<储存,读取>>", "以关卡为单位可以", "储存和读取游戏.", "如果没有储存的数", "据就从第一关开始"}, {" <<所有回合结束>>", " 什么也没有选择的", " 状态下按取消键就 ", " 会弹出回合结束窗", " 口."}, {" <<魔法特殊技能>>", "    每一个人物 ", "    升一个等级", "    会增加可使", "    用的特殊技能"}};
        this.storyTexts = new String[]{"[第一章] 妖魔来袭", "妖魔为了争夺人类的", "生存空间开始攻击人", "类，并开始摧毁村庄", "墨鸦组成一只抗魔军", "队，抵抗妖魔的进攻", "", "[第二章] 王者神器", "墨鸦在击败妖魔后", "成为了大将军。可", "是一场惊天的阴谋", "在悄悄的孕量中。", "", "", "[第三章] 无神之道", "原来要抢夺神器的竟", "然是大司马。墨鸦知道", "后毅然带领风云十八骑", "去为大王抢回神器。", "", "", "[第四章] 奋勇杀敌", "墨鸦带领着自己的骑士", "，往返冲杀于敌人阵营", "保护着神器慢慢的向", "自己的大本营退去。", "", "", "[最终章] 壮志未筹", "终于神器被送到了大", "王的手里，可是墨鸦", "为了保护神器的安全", "战死沙场。", "--游戏结束--", ""};
        this.dialogTexts = new String[]{"准备好了吗?", "保存进度吗?", "读取进度吗?", "墨将军，妖魔", "就埋伏在前方", "恩，我知道了", "看来只有硬冲了。", "妖魔没什么好怕", "俺叫他有来无回。", "大家集中排好阵势", "听墨将军的号令。", "墨将军，请传令！", "大家听着，", "这次妖魔", "要摧毁我们的村庄", "我们一定要", "保护好村庄。", "遵命！", "大家冲啊！", "杀光妖魔。", "好象人数不多。", "嗯. 我也看到了。", "不过他们的装备", "比较精良。", "我们还是要注意。", "大家小心了！", "张将军去拿神器", "怎么还没有回来？", "报告将军：", "听说张将军被", "围困在驴家沟了，", "我们去救吗？", "当然要救！", "准备出发", "明白了！大家集合", "就请南瓜将军做", "先头部队保护神器", "好。遵命！", "大家冲啊！敌人想", "抢神赐予我们的", "神器我们拼了命", "也要保护！", "好的将军", "我们一定做到！", "墨将军前面的敌人", "太多了我们撑不", "住了，请将军快", "拿主意。", "我不会让他们", "抢走神器的！", "南瓜将军", "请你带神器先走，", "我殿后。", "好，将军保重。", "墨将军，你..", "好像我们", "太疏忽了", "集结全军", "出战！！", "啊！我怎么", "没有死啊！", "这怎么回事啊？", "我应该已经", "被妖魔杀死了啊！", "难道是神器？", "这真是奇怪啊！", "无论怎么样，", "只要我活着就", "不要想碰神器", "准备好了吗?", "保存进度吗?", "读取进度吗?", "墨将军，妖魔", "就埋伏在前方", "恩，我知道了", "看来只有硬冲了。", "妖魔没什么好怕", "俺叫他有来无回。", "大家集中排好阵势", "听墨将军的号令。", "墨将军，请传令！", "大家听着，", "这次妖魔", "要摧毁我们的村庄", "我们一定要", "保护好村庄。", "遵命！", "大家冲啊！", "杀光妖魔。", "好象人数不多。", "嗯. 我也看到了。", "不过他们的装备", "比较精良。", "我们还是要注意。", "大家小心了！", "张将军去拿神器", "怎么还没有回来？", "报告将军：", "听说张将军被围困", "在驴家沟了，", "我们去救吗？", "当然要救！", "准备出发", "明白了！大家集合", "就请南瓜将军做", "先头部队保护神器", "好。遵命！", "大家冲啊！敌人想", "抢神赐予我们的", "神器我们拼了命", "也要保护！", "好的将军", "我们一定做到！", "墨将军前面的敌", "人太多了我们要", "撑不住了，请将", "军快拿主意。", "我不会让他们", "抢走神器的！", "南瓜将军", "请你带神器先走，", "我殿后。", "好，将军保重。", "墨鸦，你上当了", "前面是我们", "太疏忽了", "集结全军", "出战！！", "啊！我怎么", "没有死啊！", "这怎么回事啊？", "我应该已经", "被妖魔杀死了啊！", "难道是神器？", "这真是奇怪啊！", "无论怎么样，", "只要我活着就", "不要想碰神器", "是我一生的承诺！"};
        this.skillNames = new String[]{"狂  杀", "水  波", "狂  龙", "推  拿", "针  灸", "疯龙斩"};
        this.pageIndex = 0;
        this.splashImage = null;
        this.sound = null;
        this.soundPriority = 0;
        this.exitRequested = false;
        this.showingPauseHelp = false;
        this.random = null;
        this.host = host;
        // If any of the four images fails to load, the rest of this block is skipped: phase stays
        // 0, which paint ignores, and instance stays unset.
        try {
            System.gc();
            this.logoImage = Image.createImage("/logo.png");
            this.splashImage = Image.createImage("/sp.png");
            this.cursorIcon = Image.createImage("/p1.png");
            this.mobileLogo = Image.createImage("/mobie.png");
            // Phase 17 starts the logo and splash sequence, and stage 1 is the first chapter.
            this.phase = 17;
            this.subPhase = 0;
            this.stage = 1;
            // Static reference to the most recently constructed canvas, set only when the images
            // loaded.
            instance = this;
            this.offsetY = 0;
            this.offsetX = 0;
        } catch (IOException e) {
        }
    }

    /**
     * Returns the magnitude. Integer.MIN_VALUE stays negative because its negation overflows.
     */
    public int abs(int value) {
        return value <= 0 ? -value : value;
    }

    /**
     * Returns the lowest active slot whose HP has dropped to 0 or below, or -1. Both finish
     * routines call it again after removing a unit, so several defeats are handled one per pass in
     * slot order.
     */
    private int findDefeatedUnit() {
        for (int k = 0; k < 13; k++) {
            if (units[k].active && units[k].hp <= 0) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Tests whether the selected unit can reach (col, row) along one of two L-shaped paths and
     * says which axis to step first: 1 for the column, 2 for the row, -1 for no path or an
     * off-board cell. Cells holding the selected unit are ignored; any other occupied cell or a
     * cell with flag 100 blocks, the destination included. Distance is not limited here, so
     * callers check it.
     */
    private int getMoveDirection(int col, int row) {
        int fromCol = 0;
        int toRow = 0;
        // The board is 16 by 16, so cells outside 0 to 15 are never reachable.
        if (col < 0 || row < 0 || col > 15 || row > 15) {
            return -1;
        }
        int maxCol;
        int maxRow;
        // pathCase codes where the target lies. Codes 1-3 mean the target column is smaller than
        // the unit's, 4-6 that it is larger; within each group the target row is smaller, larger
        // or equal. Codes 7 and 8 share the unit's column with a smaller or a larger row.
        int pathCase;
        // fromCol and toRow name one end of the rectangle spanned by unit and target, maxCol and
        // maxRow the other; each case's loops run from the smaller to the larger index.
        if (units[selectedUnit].col > col) {
            maxCol = units[selectedUnit].col;
            maxRow = units[selectedUnit].row;
            fromCol = col;
            toRow = row;
            if (units[selectedUnit].row > row) {
                pathCase = 1;
            } else if (units[selectedUnit].row < row) {
                pathCase = 2;
            } else {
                pathCase = 3;
            }
        } else if (units[selectedUnit].col < col) {
            maxCol = col;
            maxRow = row;
            fromCol = units[selectedUnit].col;
            toRow = units[selectedUnit].row;
            if (units[selectedUnit].row > row) {
                pathCase = 4;
            } else if (units[selectedUnit].row < row) {
                pathCase = 5;
            } else {
                pathCase = 6;
            }
        } else {
            maxCol = col;
            if (units[selectedUnit].row > row) {
                maxRow = row;
                toRow = units[selectedUnit].row;
                pathCase = 7;
            } else {
                // The columns match and the rows are equal, so the unit already stands on the
                // target and column-first is returned with nothing to check.
                if (units[selectedUnit].row >= row) {
                    return 1;
                }
                toRow = row;
                maxRow = units[selectedUnit].row;
                pathCase = 8;
            }
        }
        // Set when the first L-shape is obstructed, which switches the test to the other L-shape.
        int blocked = 0;
        switch (pathCase) {
            // Example for case 1: unit at (7,7), target (5,5). The first test walks row 5 over
            // columns 5 to 7, then column 7 over rows 5 to 7; that path leaves the unit by
            // changing rows, so a clear result returns 2. Otherwise column 5 and row 7 are tested,
            // and success means stepping columns first, so 1.
            case 1:
            case 5:
                for (int x = fromCol; x <= maxCol; x++) {
                    int tile = map.getTile(x, toRow);
                    if (tile != selectedUnit) {
                        if (tile != -1) {
                            blocked = 1;
                        }
                        if (map.getFlag(x, toRow) == 100) {
                            blocked = 1;
                        }
                    }
                }
                if (blocked == 0) {
                    for (int y = toRow; y <= maxRow; y++) {
                        int tile = map.getTile(maxCol, y);
                        if (tile != selectedUnit) {
                            if (tile != -1) {
                                blocked = 1;
                            }
                            if (map.getFlag(maxCol, y) == 100) {
                                blocked = 1;
                            }
                        }
                    }
                }
                if (blocked == 0) {
                    // In case 5 the unit sits at the low corner, so the same tested path begins
                    // with a column change and 1 is returned.
                    if (pathCase == 5) {
                        return 1;
                    }
                    return 2;
                }
                for (int y = toRow; y <= maxRow; y++) {
                    int tile = map.getTile(fromCol, y);
                    if (tile != selectedUnit) {
                        if (tile != -1) {
                            return -1;
                        }
                        if (map.getFlag(fromCol, y) == 100) {
                            return -1;
                        }
                    }
                }
                for (int x = fromCol; x <= maxCol; x++) {
                    int tile = map.getTile(x, maxRow);
                    if (tile != selectedUnit) {
                        if (tile != -1) {
                            return -1;
                        }
                        if (map.getFlag(x, maxRow) == 100) {
                            return -1;
                        }
                    }
                }
                if (pathCase == 5) {
                    return 2;
                }
                return 1;
            case 2:
            case 4:
                for (int x = fromCol; x <= maxCol; x++) {
                    int tile = map.getTile(x, toRow);
                    if (tile != selectedUnit) {
                        if (tile != -1) {
                            blocked = 1;
                        }
                        if (map.getFlag(x, toRow) == 100) {
                            blocked = 1;
                        }
                    }
                }
                if (blocked == 0) {
                    for (int y = maxRow; y <= toRow; y++) {
                        int tile = map.getTile(maxCol, y);
                        if (tile != selectedUnit) {
                            if (tile != -1) {
                                blocked = 1;
                            }
                            if (map.getFlag(maxCol, y) == 100) {
                                blocked = 1;
                            }
                        }
                    }
                }
                if (blocked == 0) {
                    if (pathCase == 4) {
                        return 1;
                    }
                    return 2;
                }
                for (int y = maxRow; y <= toRow; y++) {
                    int tile = map.getTile(fromCol, y);
                    if (tile != selectedUnit) {
                        if (tile != -1) {
                            return -1;
                        }
                        if (map.getFlag(fromCol, y) == 100) {
                            return -1;
                        }
                    }
                }
                for (int x = fromCol; x <= maxCol; x++) {
                    int tile = map.getTile(x, maxRow);
                    if (tile != selectedUnit) {
                        if (tile != -1) {
                            return -1;
                        }
                        if (map.getFlag(x, maxRow) == 100) {
                            return -1;
                        }
                    }
                }
                if (pathCase == 4) {
                    return 2;
                }
                return 1;
            // Same row: only the straight run along that row is tested.
            case 3:
            case 6:
                for (int x = fromCol; x <= maxCol; x++) {
                    int tile = map.getTile(x, toRow);
                    if (tile != selectedUnit) {
                        if (tile != -1) {
                            return -1;
                        }
                        if (map.getFlag(x, toRow) == 100) {
                            return -1;
                        }
                    }
                }
                return 1;
            // Same column: only the straight run along that column is tested, and the answer is
            // row-first.
            case 7:
            case 8:
                for (int y = maxRow; y <= toRow; y++) {
                    int tile = map.getTile(maxCol, y);
                    if (tile != selectedUnit) {
                        if (tile != -1) {
                            return -1;
                        }
                        if (map.getFlag(maxCol, y) == 100) {
                            return -1;
                        }
                    }
                }
                return 2;
        }
        return -1;
    }

    /**
     * Returns the lowest active slot whose side field (bits 2 and 3 of steps) differs from side
     * and whose acted bits are 0, else -1. So side 1 finds an enemy still to move, and side 0 a
     * hero still to move.
     */
    private int findAvailableUnit(int side) {
        for (int k = 0; k < 13; k++) {
            if (units[k].active) {
                if (((units[k].steps & 12) >> 2) != side) {
                    if ((units[k].steps & 3) == 0) {
                        return k;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the slot at (col, row) when that cell lies on the selected unit's row or column, 1
     * to range cells away; otherwise -1. Example: unit at (5,5), range 2: cell (5,7) gives dy 2
     * and returns its occupant, while (6,6) fails both tests. Sides are not checked here; callers
     * require a slot above 3.
     */
    private int getTargetInLine(int col, int row, int range) {
        int dx = abs(units[selectedUnit].col - col);
        int dy = abs(units[selectedUnit].row - row);
        int tile = map.getTile(col, row);
        if ((dx == 0) && (dy <= range) && (dy != 0) && (tile != -1)) {
            return tile;
        }
        if ((dy == 0) && (dx <= range) && (dx != 0) && (tile != -1)) {
            return tile;
        }
        return -1;
    }

    private void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Anchor 0 is treated by MIDP as TOP | LEFT, so x and y are the image's top-left corner.
     */
    public void drawImageAt(Graphics graphics, int x, int y, Image image) {
        graphics.drawImage(image, x, y, 0);
    }

    /**
     * Draws frame number frame of a battle scene and applies its effects on fixed frames. Scenes:
     * 0 hero melee, 1 and 2 enemy attacks, 3 and 4 the first two hero skills, 5 the third hero
     * skill, 7 and 8 enemy skills, 9 another enemy skill. Callers pass subPhase minus a base and
     * advance subPhase themselves, so the frame counts up once per paint.
     */
    private void drawBattleScene(Graphics graphics, int frame, int scene) {
        int baseY = 50;
        int baseX = 11;
        // On frame 0 the battle panel is painted over the board inside the back buffer; later
        // frames copy that image to the screen and draw the sprites over it.
        if (frame == 0) {
            drawBattleBackdrop(this.backGraphics, scene);
        }
        drawOverlay(graphics);
        drawBackBuffer(graphics);
        graphics.translate(this.offsetX, this.offsetY);
        // With baseX 11 and baseY 50, x is 61, the top half is drawn at y 43 and the bottom half
        // at y2 58.
        int x = baseX + 50;
        int y = baseY - 7;
        int y2 = y + 15;
        switch (scene) {
            // Hero melee: frames 0 to 4 slide the attacker 6 px per frame from x - 45 toward the
            // target at x + 15, frame 5 strikes, frames 6 to 8 slide back, 9 applies damage, 10
            // and 11 show the number, and 12 exits.
            case 0:
                if (frame == 0) {
                    this.delay = 50;
                }
                if (frame < 5) {
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType], x - 45 + frame * 6, y, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType], x + 15, y, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 16], x - 45 + frame * 6, y2, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x + 15, y2, 0);
                    return;
                }
                if (frame == 5) {
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 8], x - 21, y, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType], x + 15, y, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 24], x - 21, y2, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x + 15, y2, 0);
                    graphics.drawImage(effectImages[0], x + 17, y, 0);
                    graphics.drawImage(effectImages[1], x + 27, y, 0);
                    graphics.drawImage(effectImages[1], x + 27, y + 5, 0);
                    return;
                }
                if (frame < 9) {
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType], x - 21 - (frame - 5) * 6, y, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType], x + 15, y, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 16], x - 21 - (frame - 5) * 6, y2, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x + 15, y2, 0);
                    graphics.drawImage(effectImages[0], x + 17, y, 0);
                    graphics.drawImage(effectImages[1], x + 27, y, 0);
                    graphics.drawImage(effectImages[1], x + 27, y + 5, 0);
                    return;
                }
                graphics.drawImage(unitFrames[units[selectedUnit].brushType], x - 45, y, 0);
                graphics.drawImage(unitFrames[units[targetIndex].brushType], x + 15, y, 0);
                graphics.drawImage(unitFrames[units[selectedUnit].brushType + 16], x - 45, y2, 0);
                graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x + 15, y2, 0);
                switch (frame) {
                    case 9:
                        this.delay = 300;
                        // Damage is the attacker's stat 2 minus the target's stat 3, then a random
                        // value from one eighth up to just below one sixth. Example: a level-1
                        // hero of brushType 0 has 165, a level-1 enemy of brushType 6 has 13, the
                        // difference is 152, so randomRange(19, 25) gives 19 to 24.
                        this.choice = getUnitStat(selectedUnit, 2) - getUnitStat(targetIndex, 3);
                        this.choice = randomRange(this.choice / 8, this.choice / 6);
                        units[targetIndex].hp -= this.choice;
                        // Experience for the hit is 2 * (level gap + 2) + 5, clamped to 1..20.
                        // Equal levels give 9; a target two levels above the hero gives 13.
                        this.damage = (((units[targetIndex].brushValue >> 8) - (units[selectedUnit].brushValue >> 8)) + 2) * 2 + 5;
                        if (this.damage > 20) {
                            this.damage = 20;
                        }
                        if (this.damage < 1) {
                            this.damage = 1;
                        }
                        units[selectedUnit].brushValue += this.damage;
                        return;
                    case 12:
                        // Phase 600 with subPhase -1: the caller increments subPhase after this
                        // returns, so finishHeroAction starts at step 0.
                        this.phase = 600;
                        this.subPhase = -1;
                        return;
                }
                // Frames 10 and 11 reach this point and show the damage beside the target.
                drawOutlinedText(graphics, x + 20, y, this.choice + "");
                return;
            // Enemy melee: the enemy on the right slides left 5 px per frame for frames 0 to 5,
            // strikes on 6, moves back on 7 to 11, deals damage on 12, shows it on 13 and 14, and
            // hands over on 15. Enemies gain no experience. subPhase is set to 0 directly because
            // drawBattleAnimation increments before drawing.
            case 1:
                if (frame == 0) {
                    this.delay = 50;
                }
                if (frame < 6) {
                    graphics.drawImage(unitFrames[units[targetIndex].brushType], x - 45, y, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType], x + 15 - frame * 5, y, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x - 45, y2, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 16], x + 15 - frame * 5, y2, 0);
                    return;
                }
                if (frame == 6) {
                    graphics.drawImage(unitFrames[units[targetIndex].brushType], x - 45, y, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 8], x - 15, y, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x - 45, y2, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 24], x - 15, y2, 0);
                    graphics.drawImage(effectImages[0], x - 43, y, 0);
                    graphics.drawImage(effectImages[1], x - 33, y, 0);
                    graphics.drawImage(effectImages[1], x - 33, y + 5, 0);
                    return;
                }
                if (frame < 12) {
                    graphics.drawImage(unitFrames[units[targetIndex].brushType], x - 45, y, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType], x - 15 + (frame - 6) * 5, y, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x - 45, y2, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 16], x - 15 + (frame - 6) * 5, y2, 0);
                    graphics.drawImage(effectImages[0], x - 43, y, 0);
                    graphics.drawImage(effectImages[1], x - 33, y, 0);
                    graphics.drawImage(effectImages[1], x - 33, y + 5, 0);
                    return;
                }
                graphics.drawImage(unitFrames[units[targetIndex].brushType], x - 45, y, 0);
                graphics.drawImage(unitFrames[units[selectedUnit].brushType], x + 15, y, 0);
                graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x - 45, y2, 0);
                graphics.drawImage(unitFrames[units[selectedUnit].brushType + 16], x + 15, y2, 0);
                switch (frame) {
                    case 12:
                        this.delay = 300;
                        this.choice = getUnitStat(selectedUnit, 2) - getUnitStat(targetIndex, 3);
                        this.choice = randomRange(this.choice / 8, this.choice / 6);
                        units[targetIndex].hp -= this.choice;
                        return;
                    case 15:
                        this.phase = 1300;
                        this.subPhase = 0;
                        return;
                }
                drawOutlinedText(graphics, x - 40, y, this.choice + "");
                return;
            // Enemy of brushType 6, chosen by drawBattleAnimation: it stays in place and sends
            // effectFrames[5] leftward 5 px per frame on frames 3 to 7; damage comes on frame 12
            // and the exit on 16.
            case 2:
                if (frame == 0) {
                    graphics.drawImage(unitFrames[units[targetIndex].brushType], x - 40, y, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType], x + 15, y, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x - 40, y2, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 16], x + 15, y2, 0);
                    return;
                }
                this.delay = 50;
                if (frame < 3) {
                    graphics.drawImage(unitFrames[units[targetIndex].brushType], x - 40, y, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 8], x + 15, y, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x - 40, y2, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 24], x + 15, y2, 0);
                    return;
                }
                if (frame < 8) {
                    graphics.drawImage(unitFrames[units[targetIndex].brushType], x - 40, y, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 8], x + 15, y, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x - 40, y2, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 24], x + 15, y2, 0);
                    graphics.drawImage(effectFrames[5], x + 15 - (frame - 2) * 5, y + 10, 0);
                    return;
                }
                if (frame < 12) {
                    graphics.drawImage(unitFrames[units[targetIndex].brushType], x - 45, y, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType], x + 15, y, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x - 45, y2, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 16], x + 15, y2, 0);
                    graphics.drawImage(effectImages[0], x - 43, y, 0);
                    graphics.drawImage(effectImages[1], x - 33, y, 0);
                    graphics.drawImage(effectImages[1], x - 33, y + 5, 0);
                    return;
                }
                graphics.drawImage(unitFrames[units[targetIndex].brushType], x - 45, y, 0);
                graphics.drawImage(unitFrames[units[selectedUnit].brushType], x + 15, y, 0);
                graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x - 45, y2, 0);
                graphics.drawImage(unitFrames[units[selectedUnit].brushType + 16], x + 15, y2, 0);
                switch (frame) {
                    case 12:
                        this.choice = getUnitStat(selectedUnit, 2) - getUnitStat(targetIndex, 3);
                        this.choice = randomRange(this.choice / 8, this.choice / 6);
                        units[targetIndex].hp -= this.choice;
                        return;
                    case 16:
                        this.phase = 1300;
                        this.subPhase = 0;
                        this.delay = 300;
                        return;
                }
                drawOutlinedText(graphics, x - 40, y, this.choice + "");
                return;
            // Hero skills one and two: scene 3 draws effectFrames[4] and costs 10 MP, scene 4
            // draws effectFrames[2] and costs 20 MP. The effect shifts 5 px on alternate frames 1
            // to 5, frame 6 hits, 7 and 8 show the number, and 9 exits.
            case 3:
            case 4:
                if (frame == 0) {
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 8], x - 40, y, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType], x + 15, y, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 24], x - 40, y2, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x + 15, y2, 0);
                    this.delay = 50;
                    return;
                }
                if (frame < 6) {
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType], x - 40, y, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType], x + 15, y, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 16], x - 40, y2, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x + 15, y2, 0);
                    if (scene == 3) {
                        graphics.drawImage(effectFrames[4], x + 7 + 5 * (frame % 2), y - 5, 0);
                    } else {
                        graphics.drawImage(effectFrames[2], x + 7 + 5 * (frame % 2), y - 5, 0);
                    }
                    return;
                }
                graphics.drawImage(unitFrames[units[selectedUnit].brushType], x - 40, y, 0);
                graphics.drawImage(unitFrames[units[targetIndex].brushType], x + 15, y, 0);
                graphics.drawImage(unitFrames[units[selectedUnit].brushType + 16], x - 40, y2, 0);
                graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x + 15, y2, 0);
                switch (frame) {
                    case 6:
                        this.delay = 300;
                        if (scene == 3) {
                            this.choice = getUnitStat(selectedUnit, 2) - getUnitStat(targetIndex, 3);
                            // Skill damage takes the range one eighth to one fifth and doubles it.
                            // With a difference of 152 that is randomRange(19, 30) * 2, so 38 to
                            // 58.
                            this.choice = randomRange(this.choice / 8, this.choice / 5) * 2;
                            units[targetIndex].hp -= this.choice;
                            units[selectedUnit].mp -= 10;
                        } else {
                            this.choice = getUnitStat(selectedUnit, 2) - getUnitStat(targetIndex, 3);
                            this.choice = randomRange(this.choice / 8, this.choice / 5) * 2;
                            units[targetIndex].hp -= this.choice;
                            units[selectedUnit].mp -= 20;
                        }
                        // Skill experience drops the +2 used for melee: 2 * level gap + 5, clamped
                        // to 1..20, so equal levels give 5.
                        this.damage = (((units[targetIndex].brushValue >> 8) - (units[selectedUnit].brushValue >> 8))) * 2 + 5;
                        if (this.damage > 20) {
                            this.damage = 20;
                        }
                        if (this.damage < 1) {
                            this.damage = 1;
                        }
                        units[selectedUnit].brushValue += this.damage;
                        return;
                    case 9:
                        this.phase = 600;
                        this.subPhase = -1;
                        return;
                }
                drawOutlinedText(graphics, x + 20, y, this.choice + "");
                return;
            // Third hero skill: one effect sprite on frames 1 and 2, another on frames 3 to 5,
            // then on frame 6 triple damage drawn from one seventh to one fifth, at 30 MP.
            case 5:
                if (frame == 0) {
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 8], x - 40, y, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType], x + 15, y, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 24], x - 40, y2, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x + 15, y2, 0);
                    this.delay = 50;
                    return;
                }
                if (frame < 3) {
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType], x - 40, y, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType], x + 15, y, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 16], x - 40, y2, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x + 15, y2, 0);
                    graphics.drawImage(effectFrames[0], x + 10, y - 30 + (frame - 3) * 5, 0);
                    return;
                }
                if (frame < 6) {
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType], x - 40, y, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType], x + 15, y, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 16], x - 40, y2, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x + 15, y2, 0);
                    graphics.drawImage(effectFrames[1], x + 7 + frame % 2 + 5, y - 27, 0);
                    return;
                }
                graphics.drawImage(unitFrames[units[selectedUnit].brushType], x - 40, y, 0);
                graphics.drawImage(unitFrames[units[targetIndex].brushType], x + 15, y, 0);
                graphics.drawImage(unitFrames[units[selectedUnit].brushType + 16], x - 40, y2, 0);
                graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x + 15, y2, 0);
                switch (frame) {
                    case 6:
                        this.delay = 300;
                        this.choice = getUnitStat(selectedUnit, 2) - getUnitStat(targetIndex, 3);
                        // Example: a difference of 152 gives randomRange(21, 30) * 3, so 63 to 87.
                        this.choice = randomRange(this.choice / 7, this.choice / 5) * 3;
                        units[targetIndex].hp -= this.choice;
                        units[selectedUnit].mp -= 30;
                        this.damage = (((units[targetIndex].brushValue >> 8) - (units[selectedUnit].brushValue >> 8))) * 2 + 5;
                        if (this.damage > 20) {
                            this.damage = 20;
                        }
                        if (this.damage < 1) {
                            this.damage = 1;
                        }
                        units[selectedUnit].brushValue += this.damage;
                        return;
                    case 9:
                        this.phase = 600;
                        this.subPhase = -1;
                        return;
                }
                drawOutlinedText(graphics, x + 20, y, this.choice + "");
                return;
            // Enemy skills: the caster stays on the right, scene 7 costs 10 MP and scene 8 costs
            // 20, damage follows the doubled one-eighth-to-one-fifth rule, and frame 9 hands over
            // to phase 1300 without awarding experience.
            case 7:
            case 8:
                if (frame == 0) {
                    graphics.drawImage(unitFrames[units[targetIndex].brushType], x - 40, y, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 8], x + 15, y, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x - 40, y2, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 24], x + 15, y2, 0);
                    this.delay = 50;
                    return;
                }
                if (frame < 6) {
                    graphics.drawImage(unitFrames[units[targetIndex].brushType], x - 40, y, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 8], x + 15, y, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x - 40, y2, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 24], x + 15, y2, 0);
                    if (scene == 7) {
                        graphics.drawImage(effectFrames[4], x - 40 + 5 * (frame % 2), y - 5, 0);
                    } else {
                        graphics.drawImage(effectFrames[2], x - 40 + 5 * (frame % 2), y - 5, 0);
                    }
                    return;
                }
                graphics.drawImage(unitFrames[units[targetIndex].brushType], x - 40, y, 0);
                graphics.drawImage(unitFrames[units[selectedUnit].brushType], x + 15, y, 0);
                graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x - 40, y2, 0);
                graphics.drawImage(unitFrames[units[selectedUnit].brushType + 16], x + 15, y2, 0);
                switch (frame) {
                    case 6:
                        this.delay = 300;
                        if (scene == 7) {
                            this.choice = getUnitStat(selectedUnit, 2) - getUnitStat(targetIndex, 3);
                            this.choice = randomRange(this.choice / 8, this.choice / 5) * 2;
                            units[targetIndex].hp -= this.choice;
                            units[selectedUnit].mp -= 10;
                            return;
                        } else {
                            this.choice = getUnitStat(selectedUnit, 2) - getUnitStat(targetIndex, 3);
                            this.choice = randomRange(this.choice / 8, this.choice / 5) * 2;
                            units[targetIndex].hp -= this.choice;
                            units[selectedUnit].mp -= 20;
                            return;
                        }
                    case 9:
                        this.phase = 1300;
                        this.subPhase = 0;
                        return;
                }
                drawOutlinedText(graphics, x - 40, y, this.choice + "");
                return;
            // Uses the same tripled damage and 30 MP cost as scene 5, but frame 9 ends in phase
            // 1300 instead of 600.
            case 9:
                if (frame == 0) {
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 8], x - 40, y, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType], x + 15, y, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 24], x - 40, y2, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x + 15, y2, 0);
                    return;
                }
                if (frame < 3) {
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType], x - 40, y, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType], x + 15, y, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 16], x - 40, y2, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x + 15, y2, 0);
                    graphics.drawImage(effectFrames[0], x - 45, y - 30 + (frame - 3) * 5, 0);
                    return;
                }
                if (frame < 6) {
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType], x - 40, y, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType], x + 15, y, 0);
                    graphics.drawImage(unitFrames[units[selectedUnit].brushType + 16], x - 40, y2, 0);
                    graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x + 15, y2, 0);
                    graphics.drawImage(effectFrames[1], x - 44 + frame % 2 + 5, y - 27, 0);
                    return;
                }
                graphics.drawImage(unitFrames[units[selectedUnit].brushType], x - 40, y, 0);
                graphics.drawImage(unitFrames[units[targetIndex].brushType], x + 15, y, 0);
                graphics.drawImage(unitFrames[units[selectedUnit].brushType + 16], x - 40, y2, 0);
                graphics.drawImage(unitFrames[units[targetIndex].brushType + 16], x + 15, y2, 0);
                switch (frame) {
                    case 6:
                        this.delay = 300;
                        this.choice = getUnitStat(selectedUnit, 2) - getUnitStat(targetIndex, 3);
                        this.choice = randomRange(this.choice / 7, this.choice / 5) * 3;
                        units[targetIndex].hp -= this.choice;
                        units[selectedUnit].mp -= 30;
                        return;
                    case 9:
                        this.phase = 1300;
                        this.subPhase = 0;
                        return;
                }
                drawOutlinedText(graphics, x + 20, y, this.choice + "");
                return;
        }
    }

    /**
     * The arrow is drawn only while cursor.active is set. The marker sits 40 px above the cell, so
     * it is skipped when the cell is at screenY 48 or less.
     */
    private void drawCursor(Graphics graphics) {
        if (cursor.active) {
            projectToScreen(cursor.col, cursor.row, 0, 0);
            graphics.drawImage(arrowImage, screenX - 19, screenY - 4, 0);
            if (screenY > 48) {
                graphics.drawImage(markerImage, screenX - 4, screenY - 40, 0);
            }
        }
    }

    /**
     * Full-screen card behind a cutscene line. Faction 0 shows hero frames 0-3 on blue; anything
     * else shows enemy frames 4-7 on red. With the bottom anchor, each y is the sprite's foot.
     */
    private void drawFactionBanner(Graphics graphics, int faction) {
        if (faction == 0) {
            graphics.setColor(0, 0, 255);
            graphics.fillRect(0, 0, 176, 220);
            graphics.drawImage(unitFrames[0], 80, 25, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawImage(unitFrames[16], 80, 40, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawImage(unitFrames[1], 65, 35, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawImage(unitFrames[17], 65, 50, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawImage(unitFrames[2], 50, 45, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawImage(unitFrames[18], 50, 60, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawImage(unitFrames[3], 35, 55, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawImage(unitFrames[19], 35, 70, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            graphics.setColor(255, 0, 0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.drawImage(unitFrames[4], 55, 25, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawImage(unitFrames[20], 55, 40, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawImage(unitFrames[6], 70, 35, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawImage(unitFrames[22], 73, 50, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawImage(unitFrames[5], 85, 45, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawImage(unitFrames[21], 88, 60, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawImage(unitFrames[7], 100, 55, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawImage(unitFrames[23], 103, 70, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Paints the battle panel into the given graphics, a box about 100 by 70 px whose top-left is
     * (14, 15): colour bands, rows of tileImages 0 and 1, scattered tileImages 2, and a black
     * outline.
     */
    private void drawBattleBackdrop(Graphics graphics, int scene) {
        int baseY = 50;
        int baseX = 14;
        graphics.setColor(146, 255, 255);
        graphics.fillRect(baseX, baseY - 35, 99, 15);
        graphics.setColor(109, 146, 0);
        graphics.fillRect(baseX, baseY + 25, 99, 10);
        for (int k = 0; k < 10; k++) {
            graphics.drawImage(tileImages[1], baseX + k * 10, baseY + 26, 0);
        }
        graphics.drawImage(tileImages[2], baseX + 10, baseY - 33, 0);
        graphics.drawImage(tileImages[2], baseX + 77, baseY - 33, 0);
        graphics.drawImage(tileImages[2], baseX + 83, baseY - 34, 0);
        graphics.setColor(0);
        graphics.drawRect(baseX, baseY - 35, 99, 69);
        int x = baseX + 1;
        graphics.setColor(219, 255, 255);
        graphics.fillRect(x, baseY - 20, 98, 10);
        graphics.setColor(109, 255, 255);
        graphics.fillRect(x, baseY - 10, 98, 10);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(x, baseY, 98, 6);
        graphics.drawImage(tileImages[2], x + 6, baseY - 16, 0);
        graphics.drawImage(tileImages[2], x + 17, baseY - 13, 0);
        graphics.drawImage(tileImages[2], x + 66, baseY - 13, 0);
        graphics.drawImage(tileImages[2], x + 77, baseY - 16, 0);
        graphics.drawImage(tileImages[2], x + 83, baseY - 17, 0);
        for (int k = 0; k < 7; k++) {
            graphics.drawImage(tileImages[0], x + k * 14, baseY - 4, 0);
        }
        graphics.setColor(109, 109, 85);
        graphics.drawLine(x, baseY + 6, x + 98, baseY + 6);
        graphics.setColor(73, 219, 0);
        graphics.fillRect(x, baseY + 7, 98, 3);
        graphics.setColor(73, 182, 85);
        graphics.fillRect(x, baseY + 10, 98, 5);
        graphics.setColor(73, 146, 85);
        graphics.fillRect(x, baseY + 15, 98, 10);
    }

    /**
     * Background box for menus. Kind 1 is 95 by 54 (the cutscene and end-turn menus), kind 2 is
     * 110 by 50 (the skill list), kind 100 is 92 by 72 (the pause menu), and any other kind is 122
     * by 72.
     */
    private void drawPopup(Graphics graphics, int x, int y, int kind) {
        if (kind == 1) {
            graphics.setColor(128, 160, 192);
            graphics.fillRect(x, y, 95, 54);
            graphics.setColor(255, 0, 0);
            graphics.drawRect(x, y, 94, 54);
        } else if (kind == 2) {
            graphics.setColor(128, 160, 192);
            graphics.fillRect(x, y, 110, 50);
            graphics.setColor(255, 0, 0);
            graphics.drawRect(x, y, 110, 50);
        } else if (kind == 100) {
            graphics.setColor(128, 160, 192);
            graphics.fillRect(x, y, 92, 72);
            graphics.setColor(255, 0, 0);
            graphics.drawRect(x, y, 92, 71);
        } else {
            graphics.setColor(128, 160, 192);
            graphics.fillRect(x, y, 122, 72);
            graphics.setColor(255, 0, 0);
            graphics.drawRect(x, y, 122, 72);
        }
    }

    /**
     * progress is the filled width in pixels inside a frame spanning x 12 to 114. The loading
     * phases pass 5 to 70, and 100 is drawn once while the stage is built.
     */
    private void drawLoadingBar(Graphics graphics, int progress) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(255, 255, 255);
        graphics.drawString("正在读取..", 64, 45, Graphics.HCENTER | Graphics.TOP);
        graphics.drawRect(12, 99, 102, 9);
        graphics.setColor(128, 0, 128);
        graphics.fillRect(13, 100, progress, 8);
    }

    /**
     * Redraws the visible part of the board. Each ring is one isometric screen row: its cells
     * share dCol + dRow, so projectToScreen gives them all the same screenY, and each following
     * ring raises that sum by one. Rows are therefore painted top to bottom, and sprites in lower
     * rows overlap the cells behind them.
     */
    private void drawMap(Graphics graphics) {
        clearScreen(graphics);
        for (int ring = 1; ring < this.viewRange; ring++) {
            // tileX and tileY start at the left end of a row. Each pass moves one column right and
            // one row up, keeping dCol + dRow fixed while dCol - dRow grows by 2, so cells land 38
            // px apart; odd and even rings start 19 px apart. Example, ring 1: the first cell
            // (scrollX - 4, scrollY - 2) projects to x 19, y -10.
            int tileX = scrollX - 5 + (ring + 1) / 2;
            int tileY = scrollY - 2 + ring / 2;
            for (int pass = 0; pass < this.drawPasses; pass++) {
                // Cells off the board are skipped, but the coordinates still advance so the later
                // cells of the row keep their screen positions.
                if ((tileX >= 0) && (tileY >= 0) && (tileX < 16) && (tileY < 16)) {
                    System.gc();
                    projectToScreen(tileX, tileY, 0, 0);
                    int unitIndex = map.getTile(tileX, tileY);
                    int flag = map.getFlag(tileX, tileY);
                    // Flags 1 and 2 replace the terrain with tileImages[3] or tileImages[4]; any
                    // other flag value draws the stage's own terrain through the grid.
                    if (flag == 1) {
                        System.gc();
                        graphics.drawImage(tileImages[3], screenX - 18, screenY - 10, 0);
                    } else if (flag == 2) {
                        graphics.drawImage(tileImages[4], screenX - 18, screenY - 10, 0);
                    } else {
                        System.gc();
                        map.decodeTile(tileX, tileY, stage);
                        map.drawTile(screenX, screenY, graphics);
                    }
                    if (unitIndex != -1) {
                        // The sprite is placed at the unit's cell with a (2,7) offset. With the
                        // bottom anchor, the top half ends 15 px above the bottom half.
                        projectToScreen(units[unitIndex].col, units[unitIndex].row, 2, 7);
                        if (units[unitIndex].active) {
                            System.gc();
                            graphics.drawImage(unitFrames[units[unitIndex].brushType], screenX, screenY - 15, Graphics.HCENTER | Graphics.BOTTOM);
                            graphics.drawImage(unitFrames[units[unitIndex].brushType + 16], screenX, screenY, Graphics.HCENTER | Graphics.BOTTOM);
                            // steps & 15 equal to 5 is side 1 with the acted flag set, so the
                            // marker sits on heroes that have already acted, and only while phase
                            // is below 1000.
                            if (((units[unitIndex].steps & 15) == 5) && phase < 1000) {
                                graphics.drawImage(selectImage, screenX - 5, screenY - 15, 0);
                            }
                        }
                    }
                    tileX++;
                    tileY--;
                } else {
                    tileX++;
                    tileY--;
                }
            }
        }
    }

    /**
     * Speech box at the bottom: portrait unitFrames[faction], name factionNames[faction % 8] and
     * line dialogTexts[line]. Cutscenes pass faction 8; its name wraps to entry 0 while the
     * portrait is unitFrames[8].
     */
    private void drawDialog(Graphics graphics, int faction, int line) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int height = getHeight();
        graphics.setColor(255, 210, 20);
        graphics.fillRect(0, height - 45, 128, 45);
        graphics.setColor(200, 200, 200);
        graphics.drawLine(46, height - 46, 128, height - 46);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(46, height - 47, 128, height - 47);
        graphics.setColor(255, 180, 0);
        graphics.fillRect(0, height - 63, 49, 18);
        graphics.setColor(200, 200, 200);
        graphics.drawLine(0, height - 64, 49, height - 64);
        graphics.drawLine(49, height - 64, 49, height - 45);
        graphics.setColor(0);
        graphics.drawLine(0, height - 65, 50, height - 65);
        graphics.drawLine(50, height - 64, 50, height - 46);
        graphics.setColor(255, 255, 255);
        drawOutlinedText(graphics, 5, 56, factionNames[faction % 8]);
        graphics.setColor(0, 0, 0);
        graphics.drawImage(unitFrames[faction], -8, 95, 0);
        drawOutlinedText(graphics, 32, 83, dialogTexts[line]);
    }

    /**
     * Fills the info strip at y 80..127 for unit, or shows a prompt when unit is -1. LV and EX are
     * the high and low bytes of brushValue. Example: brushValue 0x0314 shows LV 3, EX 20.
     */
    void drawUnitInfo(Graphics graphics, int unit) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(255, 180, 0);
        graphics.fillRect(0, 82, 128, 19);
        graphics.setColor(255, 210, 20);
        graphics.fillRect(0, 101, 128, 27);
        graphics.setColor(200, 200, 200);
        graphics.drawLine(0, 81, 128, 81);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(0, 80, 128, 80);
        if (unit != -1) {
            drawOutlinedText(graphics, 34, 73, factionNames[units[unit].brushType]);
            graphics.setColor(128, 255, 128);
            graphics.drawString(factionNames[units[unit].brushType], 34, 85, 0);
            drawOutlinedText(graphics, 2, 73, "LV " + (units[unit].brushValue >> 8));
            drawOutlinedText(graphics, 2, 93, "EX " + (units[unit].brushValue & 0xff));
            drawOutlinedText(graphics, 81, 73, "HP");
            graphics.setColor(255, 0, 0);
            graphics.drawString("HP", 81, 85, 0);

            drawOutlinedText(graphics, 81, 93, "MP");
            graphics.setColor(0, 128, 255);
            graphics.drawString("MP", 81, 105, 0);

            drawOutlinedText(graphics, 103, 73, units[unit].hp + "");
            drawOutlinedText(graphics, 103, 93, units[unit].mp + "");
        } else {
            drawOutlinedText(graphics, 2, 73, "移动光标");
            drawOutlinedText(graphics, 2, 93, "选择人物");
        }
    }

    /**
     * Draws three icons around the selected unit, 20 px to the left, to the right and above a
     * point 10 px left of and 30 px above its cell. It then overlays the highlighted icon and
     * label for action: 1 wait above, 2 attack left, 3 skill right. Any other value draws no
     * highlight and an empty label.
     */
    private void drawActionMenu(Graphics graphics, int action) {
        String label = "";
        projectToScreen(units[selectedUnit].col, units[selectedUnit].row, -10, -30);
        drawImageAt(graphics, screenX - 20, screenY, iconImages[0]);
        drawImageAt(graphics, screenX + 20, screenY, iconImages[1]);
        drawImageAt(graphics, screenX, screenY - 20, iconImages[2]);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (action) {
            case 1:
                drawImageAt(graphics, screenX, screenY - 20, iconImages[5]);
                label = "等待";
                break;
            case 2:
                drawImageAt(graphics, screenX - 20, screenY, iconImages[3]);
                label = "攻击";
                break;
            case 3:
                drawImageAt(graphics, screenX + 20, screenY, iconImages[4]);
                label = "技能";
                break;
            default:
                break;
        }
        drawOutlinedText(graphics, screenX, screenY + 10, label);
    }

    /**
     * Has an empty body; every call leaves the picture unchanged.
     */
    public void drawOverlay(Graphics graphics) {
    }

    /**
     * Lists the skills the selected unit can afford and leaves the count in choice, which bounds
     * selectIndex in handleActionInput. Three skills need a level above 4 and MP of 30 or more. Two
     * need a level above 2 and MP of 20 or more. One needs MP of 10 or more; below that it draws
     * the notice and returns -1. Example: level 3 with 35 MP gets two entries.
     */
    private int drawMagicMenu(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.tempValue = units[selectedUnit].brushValue >> 8;
        if ((this.tempValue > 4) && (units[selectedUnit].mp > 29)) {
            this.choice = 3;
        } else if ((this.tempValue > 2) && (units[selectedUnit].mp > 19)) {
            this.choice = 2;
        } else if (units[selectedUnit].mp > 9) {
            this.choice = 1;
        } else {
            drawFrame(graphics, 10, 20, 100, 45);
            drawOutlinedText(graphics, 44, 25, "MP不足");
            return -1;
        }
        drawPopup(graphics, 4, 6, 2);
        for (int k = 0; k < this.choice; k++) {
            if (selectedUnit == 2) {
                drawOutlinedText(graphics, 25, 15 * k - 2, this.skillNames[3 + k]);
            } else {
                drawOutlinedText(graphics, 25, 15 * k - 2, this.skillNames[k]);
            }
            drawOutlinedText(graphics, 73, 16 * k - 1, "MP " + (k + 1) * 10);
        }
        return 0;
    }

    /**
     * Five entries 15 px apart from y 30; paint draws the cursor icon beside row choice. Drawing
     * the menu also resets stage to 1, so a game started from here begins at stage 1 unless
     * loadGame replaces it.
     */
    private void drawMainMenu(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(255, 255, 255);
        graphics.drawString("1.开始游戏", this.offsetX + 35, this.offsetY + 30, 0);
        graphics.drawString("2.读取进度", this.offsetX + 35, this.offsetY + 45, 0);
        graphics.drawString("3.游戏帮助", this.offsetX + 35, this.offsetY + 60, 0);
        graphics.drawString("4.关于游戏", this.offsetX + 35, this.offsetY + 75, 0);
        graphics.drawString("5.退出游戏", this.offsetX + 35, this.offsetY + 90, 0);
        this.stage = 1;
    }

    /**
     * Draws text eight times in black at one-pixel offsets, then once in white, giving a black
     * outline. y is moved 12 px down before drawing, and the colour is left at white.
     */
    public void drawOutlinedText(Graphics graphics, int x, int y, String text) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y + 12, 0);
        graphics.drawString(text, x - 1, y + 12, 0);
        graphics.drawString(text, x, y + 1 + 12, 0);
        graphics.drawString(text, x, y - 1 + 12, 0);
        graphics.drawString(text, x + 1, y + 1 + 12, 0);
        graphics.drawString(text, x - 1, y - 1 + 12, 0);
        graphics.drawString(text, x + 1, y - 1 + 12, 0);
        graphics.drawString(text, x - 1, y + 1 + 12, 0);
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, x, y + 12, 0);
    }

    /**
     * Fill inset by 2 px, a red border inset by 1 px, and a black border on the outer edge.
     */
    private void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(0, 192, 255);
        graphics.fillRect(x + 2, y + 2, w - 3, h - 3);
        graphics.setColor(255, 0, 0);
        graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(x, y, w, h);
    }

    /**
     * Picks the cell an enemy walks to, writes it into cursor, and returns how close it gets: 3
     * approach only, 2 two cells in line with the target, 1 stride cells in line, -1 nothing
     * reachable. It also leaves the move budget from getUnitRange in choice, which updateEnemyTurn
     * then spends.
     */
    private int chooseMoveTarget(int mode) {
        int dxT = units[targetIndex].col - units[selectedUnit].col;
        int dyT = units[targetIndex].row - units[selectedUnit].row;
        this.choice = getUnitRange(selectedUnit);
        // Target farther than range + 2 steps: aim at the midpoint or one of six neighbours
        // instead, in a fixed order. Example: enemy at (12,6) with range 3 and hero at (4,6):
        // distance 8 is above 5, so (8,6) is tried first. If none is reachable, the tests below
        // run.
        if (abs(dxT) + abs(dyT) > this.choice + 2) {
            this.actionType = 1;
            int midX = (units[targetIndex].col + units[selectedUnit].col) / 2;
            int midY = (units[targetIndex].row + units[selectedUnit].row) / 2;
            if (getMoveDirection(midX, midY) != -1) {
                cursor.col = midX;
                cursor.row = midY;
                return 3;
            }
            if (getMoveDirection(midX, midY + 1) != -1) {
                cursor.col = midX;
                cursor.row = midY + 1;
                return 3;
            }
            if (getMoveDirection(midX + 1, midY) != -1) {
                cursor.col = midX + 1;
                cursor.row = midY;
                return 3;
            }
            if (getMoveDirection(midX - 1, midY) != -1) {
                cursor.col = midX - 1;
                cursor.row = midY;
                return 3;
            }
            if (getMoveDirection(midX, midY - 1) != -1) {
                cursor.col = midX;
                cursor.row = midY - 1;
                return 3;
            }
            if (getMoveDirection(midX + 1, midY + 1) != -1) {
                cursor.col = midX + 1;
                cursor.row = midY + 1;
                return 3;
            }
            if (getMoveDirection(midX - 1, midY - 1) != -1) {
                cursor.col = midX - 1;
                cursor.row = midY - 1;
                return 3;
            }
        }
        // Mode 1, used for the ranged enemy skill, first tries the cells at column + 2, column -
        // 2, row + 2 and row - 2 of the target.
        if (mode == 1) {
            int x1 = units[targetIndex].col + 2;
            int y1 = units[targetIndex].row;
            if (getMoveDirection(x1, y1) != -1) {
                cursor.col = x1;
                cursor.row = y1;
                return 2;
            }
            int x2 = units[targetIndex].col - 2;
            int y2 = units[targetIndex].row;
            if (getMoveDirection(x2, y2) != -1) {
                cursor.col = x2;
                cursor.row = y2;
                return 2;
            }
            int x3 = units[targetIndex].col;
            int y3 = units[targetIndex].row + 2;
            if (getMoveDirection(x3, y3) != -1) {
                cursor.col = x3;
                cursor.row = y3;
                return 2;
            }
            int x4 = units[targetIndex].col;
            int y4 = units[targetIndex].row - 2;
            if (getMoveDirection(x4, y4) != -1) {
                cursor.col = x4;
                cursor.row = y4;
                return 2;
            }
        }
        // Otherwise stand stride cells from the target, in the same order; stride is 2 for units
        // whose steps bits 8 to 11 equal 3.
        int stride = getUnitStride(selectedUnit);
        int x1 = units[targetIndex].col + stride;
        int y1 = units[targetIndex].row;
        if (getMoveDirection(x1, y1) != -1) {
            cursor.col = x1;
            cursor.row = y1;
            return 1;
        }
        int x2 = units[targetIndex].col - stride;
        int y2 = units[targetIndex].row;
        if (getMoveDirection(x2, y2) != -1) {
            cursor.col = x2;
            cursor.row = y2;
            return 1;
        }
        int x3 = units[targetIndex].col;
        int y3 = units[targetIndex].row + stride;
        if (getMoveDirection(x3, y3) != -1) {
            cursor.col = x3;
            cursor.row = y3;
            return 1;
        }
        int x4 = units[targetIndex].col;
        int y4 = units[targetIndex].row - stride;
        if (getMoveDirection(x4, y4) != -1) {
            cursor.col = x4;
            cursor.row = y4;
            return 1;
        }
        return -1;
    }

    /**
     * Movement budget: 4 when bits 8 to 11 of steps equal 1, otherwise 3. Example: steps 0x105
     * masks to 256 and gives 4.
     */
    private int getUnitRange(int unit) {
        if ((units[unit].steps & 3840) == 256) {
            return 4;
        }
        return 3;
    }

    /**
     * Derives a stat from brushType and level (brushValue >> 8). Stat 0 fills hp and stat 1 fills
     * mp in startChapter and on level-up; stats 2 and 3 are the attacker's and target's values in
     * damage. Example: brushType 4 at level 2 has stat 0 of 200 + 2 * 20 = 240. Any other stat
     * number gives 0.
     */
    private int getUnitStat(int unit, int stat) {
        switch (stat) {
            case 0:
                switch (units[unit].brushType) {
                    case 0:
                    case 1:
                    case 3:
                        return 160 + (units[unit].brushValue >> 8) * 15;
                    case 2:
                    case 5:
                        return 130 + (units[unit].brushValue >> 8) * 14;
                    case 4:
                        return 200 + (units[unit].brushValue >> 8) * 20;
                    default:
                        return 100 + (units[unit].brushValue >> 8) * 12;
                }
            case 1:
                switch (units[unit].brushType) {
                    case 0:
                    case 1:
                    case 3:
                        return 40 + (units[unit].brushValue >> 8) * 4;
                    case 2:
                        return 60 + (units[unit].brushValue >> 8) * 6;
                    case 4:
                    case 5:
                        return 50 + (units[unit].brushValue >> 8) * 5;
                    default:
                        // Types above 5 get a fixed 10 that does not grow with level.
                        return 10;
                }
            case 2:
                switch (units[unit].brushType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        return 150 + (units[unit].brushValue >> 8) * 15;
                    case 4:
                        return 130 + (units[unit].brushValue >> 8) * 14;
                    default:
                        return 120 + (units[unit].brushValue >> 8) * 13;
                }
            case 3:
                switch (units[unit].brushType) {
                    case 0:
                    case 1:
                    case 3:
                        return 50 + (units[unit].brushValue >> 8) * 5;
                    case 2:
                        return 40 + (units[unit].brushValue >> 8) * 4;
                    case 4:
                    case 5:
                        return 30 + (units[unit].brushValue >> 8) * 3;
                    default:
                        return 10 + (units[unit].brushValue >> 8) * 3;
                }
            default:
                return 0;
        }
    }

    /**
     * Distance an enemy keeps from its target in chooseMoveTarget: 2 when bits 8 to 11 of steps
     * equal 3, else 1.
     */
    private int getUnitStride(int unit) {
        if ((units[unit].steps & 3840) == 768) {
            return 2;
        }
        return 1;
    }

    /**
     * Keys for phase 1600 (cutscenes and the between-stage menu). Inside a dialogue range, any key
     * advances one line. Key codes here: -1 up, -2 down, -5 select, -6 left soft key, -7 right
     * soft key.
     */
    private void handleCutsceneInput(int key) {
        // Each range ends one short of its chapter's last line, so steps 324, 411, 606, 709 and
        // 816 fall through to the switch below, which closes the dialogue.
        if ((this.subPhase > 299) && (this.subPhase < 324)) {
            repaint();
            this.subPhase++;
            return;
        }

        if ((this.subPhase >= 400) && (this.subPhase < 411)) {
            repaint();
            this.subPhase++;
            return;
        }
        if ((this.subPhase > 599) && (this.subPhase < 606)) {
            repaint();
            this.subPhase++;
            return;
        }
        if ((this.subPhase >= 700) && (this.subPhase < 709)) {
            repaint();
            this.subPhase++;
            return;
        }
        if ((this.subPhase > 799) && (this.subPhase < 816)) {
            repaint();
            this.subPhase++;
            return;
        }
        // 1100 is the closing story page; the next key leads to 1101, and one more returns to the
        // main menu.
        if (this.subPhase == 1100) {
            repaint();
            this.subPhase++;
            return;
        }
        Graphics graphics = this.currentGraphics;
        switch (this.subPhase) {
            // The information screen cycles 0, 1, 2 and back to 0, one step per key.
            case 0:
            case 1:
                this.subPhase++;
                repaint();
                return;
            case 2:
            case 3:
            case 4:
                this.subPhase = 0;
                repaint();
                return;
            // 100 shows the board with the ready prompt; any key opens the fight, save and load
            // menu.
            case 100:
                this.subPhase = 103;
                repaint();
                return;
            // Three-row menu: up and down wrap, keys 1 to 3 pick a row, and select or the left
            // soft key confirms. Row 0 starts the hero turn at phase 300; rows 1 and 2 open the
            // save or load confirmation.
            case 105:
                switch (key) {
                    case -2:
                        this.choice++;
                        if (this.choice > 2) {
                            this.choice = 0;
                        }
                        repaint();
                        return;
                    case -1:
                        this.choice--;
                        if (this.choice < 0) {
                            this.choice = 2;
                        }
                        repaint();
                        return;
                    case -6:
                    case -5:
                        this.subIndex = 0;
                        this.inputEnabled = false;
                        repaint();
                        switch (this.choice) {
                            case 0:
                                this.phase = 300;
                                this.subPhase = 0;
                                return;
                            case 1:
                                this.inputEnabled = false;
                                this.subPhase = 120;
                                return;
                            case 2:
                                this.inputEnabled = false;
                                this.subPhase = 130;
                                return;
                            default:
                                return;
                        }
                    case KEY_NUM1:
                        this.choice = 0;
                        repaint();
                        return;
                    case KEY_NUM2:
                        this.choice = 1;
                        repaint();
                        return;
                    case KEY_NUM3:
                        this.choice = 2;
                        repaint();
                        return;
                    default:
                        return;
                }
            // Yes/no prompt, where subIndex 0 is yes. Confirming yes adds 5, so 120 goes to 125
            // (save) and 130 to 135 (load); confirming no returns to the menu at 103.
            case 120:
            case 130:
                switch (key) {
                    case -6:
                        if (this.subIndex == 0) {
                            this.subPhase += 5;
                        } else {
                            this.subPhase = 103;
                        }
                        repaint();
                        return;
                    case -2:
                    case KEY_NUM2:
                        this.subIndex = 1;
                        repaint();
                        return;
                    case -1:
                    case KEY_NUM1:
                        this.subIndex = 0;
                        repaint();
                        return;
                }
                return;
            // End of a chapter's dialogue: show the board again and step to the ready prompt.
            case 324:
            case 411:
            case 606:
            case 709:
            case 816:
                drawBackBuffer(graphics);
                this.subPhase = 100;
                repaint();
                return;
            case 1101:
                this.phase = 51;
                this.subPhase = 0;
                repaint();
                return;
            default:
                return;
        }
    }

    /**
     * Keys for phase 500, by subPhase: 0 the action menu, 200 picking a melee target, 510 the
     * skill list, and 600, 700 and 800 picking a target for skill one, two or three. In the target
     * steps the right soft key goes back to the action menu.
     */
    private void handleActionInput(Graphics graphics, int key) {
        switch (this.subPhase) {
            case 0:
                switch (key) {
                    // '#' on the action menu undoes the move: enterMapAt returns the unit to the
                    // cell saved in cursorPacked and reopens the hero map.
                    case KEY_POUND:
                        System.gc();
                        enterMapAt(graphics, 300);
                        break;
                    case KEY_NUM5:
                        // Wait ends the action at phase 600 step 200, skipping the defeat check.
                        // Attack marks the four adjacent cells and waits for a target. Skill opens
                        // the list at step 500.
                        switch (this.actionType) {
                            case 1:
                                this.phase = 600;
                                this.subPhase = 200;
                                this.inputEnabled = false;
                                break;
                            case 2:
                                this.subPhase = 200;
                                markRange(1);
                                drawMap(this.backGraphics);
                                drawUnitInfo(this.backGraphics, -1);
                                break;
                            case 3:
                                this.subPhase = 500;
                                break;
                        }
                        System.gc();
                        repaint();
                        return;
                }
                // Direction keys only change the highlighted action; down and other keys leave it
                // as it was.
                switch (getGameAction(key)) {
                    case UP:
                        this.actionType = 1;
                        break;
                    case LEFT:
                        this.actionType = 2;
                        break;
                    case RIGHT:
                        this.actionType = 3;
                        break;
                }
                System.gc();
                repaint();
                return;
            case 200:
                switch (key) {
                    // Cancel clears the marks, re-centres the view on the unit and returns to the
                    // action menu; steps 600, 700 and 800 handle it the same way.
                    case -7:
                        System.gc();
                        this.subPhase = 0;
                        map.clearFlags();
                        scrollX = units[selectedUnit].col;
                        scrollY = units[selectedUnit].row;
                        drawMap(this.backGraphics);
                        drawUnitInfo(this.backGraphics, selectedUnit);
                        System.gc();
                        repaint();
                        return;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        System.gc();
                        // Only an occupant of slots 4 to 12 next to the unit is accepted. Step 240
                        // is the base drawUnitMenu subtracts, so the melee animation starts at
                        // frame 0.
                        this.targetIndex = getTargetInLine(cursor.col, cursor.row, 1);
                        if ((this.targetIndex != -1) && (this.targetIndex > 3)) {
                            this.subPhase = 240;
                            map.clearFlags();
                            drawMap(this.backGraphics);
                            drawUnitInfo(this.backGraphics, selectedUnit);
                            this.inputEnabled = false;
                            return;
                        }
                        return;
                    default:
                        System.gc();
                        if (moveCursorByKey(key) == 1) {
                            drawMap(this.backGraphics);
                            drawUnitInfo(this.backGraphics, -1);
                            drawOverlay(graphics);
                        }
                        repaint();
                        return;
                }
            // Skill list: selectIndex wraps within 0..choice - 1, where choice is the count
            // drawMagicMenu left. Selecting marks the skill's reach: skill 0 the adjacent ring,
            // skill 1 a cross of up to two cells, skill 2 a cross of up to three. For its first
            // two skills slot 2 instead marks its own cell and the rings at distance 1 and 2.
            case 510:
                System.gc();
                repaint();
                switch (getGameAction(key)) {
                    case UP:
                        this.selectIndex--;
                        if (this.selectIndex < 0) {
                            this.selectIndex = this.choice - 1;
                        }
                        return;
                    case DOWN:
                        this.selectIndex++;
                        if (this.selectIndex == this.choice) {
                            this.selectIndex = 0;
                        }
                        return;
                }
                if ((key == -6) || (key == KEY_NUM5) || (key == -5)) {
                    switch (this.selectIndex) {
                        case 0:
                            markRange(1);
                            if (selectedUnit == 2) {
                                markRange(0);
                                markRange(2);
                            }
                            this.subPhase = 600;
                            System.gc();
                            drawMap(this.backGraphics);
                            drawUnitInfo(this.backGraphics, -1);
                            return;
                        case 1:
                            if (selectedUnit == 2) {
                                markRange(0);
                                markRange(1);
                                markRange(2);
                            } else {
                                markRange(-1);
                            }
                            this.subPhase = 700;
                            System.gc();
                            drawMap(this.backGraphics);
                            drawUnitInfo(this.backGraphics, -1);
                            return;
                        case 2:
                            markRange(-2);
                            this.subPhase = 800;
                            System.gc();
                            drawMap(this.backGraphics);
                            drawUnitInfo(this.backGraphics, -1);
                            return;
                        default:
                            return;
                    }
                } else if (key == KEY_POUND) {
                    this.subPhase = 0;
                    System.gc();
                    repaint();
                    return;
                } else {
                    return;
                }
            case 600:
                switch (key) {
                    case -7:
                        this.subPhase = 0;
                        System.gc();
                        map.clearFlags();
                        scrollX = units[selectedUnit].col;
                        scrollY = units[selectedUnit].row;
                        drawMap(this.backGraphics);
                        drawUnitInfo(this.backGraphics, selectedUnit);
                        repaint();
                        return;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // Other heroes need an enemy adjacent in a line. Slot 2 instead heals a
                        // unit in slots 0 to 3, itself included, within Manhattan distance 2;
                        // selectIndex 50 is the amount, and step 760 is drawn by drawSecondSkill.
                        if (selectedUnit != 2) {
                            this.targetIndex = getTargetInLine(cursor.col, cursor.row, 1);
                            if ((this.targetIndex != -1) && (this.targetIndex > 3)) {
                                this.subPhase = 610;
                                System.gc();
                                map.clearFlags();
                                this.inputEnabled = false;
                            }
                        } else {
                            this.targetIndex = map.getTile(cursor.col, cursor.row);
                            if ((this.targetIndex < 4) && (this.targetIndex > -1) && (abs(cursor.col - units[selectedUnit].col) + abs(cursor.row - units[selectedUnit].row) < 3)) {
                                this.subPhase = 760;
                                map.clearFlags();
                                this.selectIndex = 50;
                                this.inputEnabled = false;
                            }
                        }
                        return;
                    default:
                        if (moveCursorByKey(key) == 1) {
                            System.gc();
                            drawMap(this.backGraphics);
                            drawUnitInfo(this.backGraphics, -1);
                            drawOverlay(graphics);
                        }
                        System.gc();
                        repaint();
                        return;
                }
            case 700:
                switch (key) {
                    case -7:
                        this.subPhase = 0;
                        map.clearFlags();
                        scrollX = units[selectedUnit].col;
                        scrollY = units[selectedUnit].row;
                        drawMap(this.backGraphics);
                        drawUnitInfo(this.backGraphics, selectedUnit);
                        System.gc();
                        repaint();
                        return;
                    // Only the left soft key confirms here. Slot 2 heals 100 instead of 50; other
                    // heroes need an enemy at most two cells away in a line, and a -1 from
                    // getTargetInLine fails the test against 3.
                    case -6:
                        if (selectedUnit == 2) {
                            this.targetIndex = map.getTile(cursor.col, cursor.row);
                            if (this.targetIndex == -1) {
                                return;
                            }
                            if ((this.targetIndex < 4) && (abs(cursor.col - units[selectedUnit].col) + abs(cursor.row - units[selectedUnit].row) < 3)) {
                                this.inputEnabled = false;
                                this.subPhase = 760;
                                map.clearFlags();
                                this.selectIndex = 100;
                                return;
                            }
                            return;
                        }
                        this.targetIndex = getTargetInLine(cursor.col, cursor.row, 2);
                        if (this.targetIndex > 3) {
                            this.inputEnabled = false;
                            this.subPhase = 710;
                            map.clearFlags();
                            return;
                        }
                        return;
                    default:
                        System.gc();
                        if (moveCursorByKey(key) == 1) {
                            drawMap(this.backGraphics);
                            drawUnitInfo(this.backGraphics, -1);
                            drawOverlay(graphics);
                        }
                        System.gc();
                        repaint();
                        return;
                }
            case 800:
                switch (key) {
                    case -7:
                        System.gc();
                        this.subPhase = 0;
                        map.clearFlags();
                        scrollX = units[selectedUnit].col;
                        scrollY = units[selectedUnit].row;
                        drawMap(this.backGraphics);
                        drawUnitInfo(this.backGraphics, selectedUnit);
                        System.gc();
                        repaint();
                        return;
                    // Third skill: an enemy up to three cells away in a straight line.
                    case -6:
                        this.targetIndex = getTargetInLine(cursor.col, cursor.row, 3);
                        if (this.targetIndex > 3) {
                            this.subPhase = 810;
                            map.clearFlags();
                            this.inputEnabled = false;
                            return;
                        }
                        return;
                    default:
                        if (moveCursorByKey(key) == 1) {
                            drawMap(this.backGraphics);
                            drawUnitInfo(this.backGraphics, -1);
                            drawOverlay(graphics);
                        }
                        repaint();
                        return;
                }
        }
    }

    /**
     * Keys for phase 300. Step 20 is the end-turn popup: cancel or '#' returns to cursor mode, and
     * confirm hands the round to the enemy turn. Steps 50 and 100 move the cursor, where 100 means
     * the cursor is over a unit.
     */
    private void handleMapInput(Graphics graphics, int key) {
        switch (this.subPhase) {
            case 20:
                repaint();
                switch (key) {
                    case -7:
                    case KEY_POUND:
                        this.subPhase = 0;
                        return;
                    case -6:
                    case KEY_NUM5:
                        this.phase = 1000;
                        this.subPhase = 0;
                        this.inputEnabled = false;
                        return;
                    default:
                        return;
                }
            // At step 50 the left soft key returns to step 0, which re-centres on the first hero
            // able to act.
            case 50:
                if (key == -6) {
                    this.subPhase = 0;
                } else if (key == KEY_POUND) {
                    this.subPhase = 20;
                } else {
                    if (key == -6) {
                        if (this.phase == 100) {
                            return;
                        }
                        this.savedPhase = this.phase;
                        this.savedSubPhase = this.subPhase;
                        this.savedInputEnabled = this.inputEnabled;
                        this.phase = 1700;
                        this.subPhase = 0;
                        this.inputEnabled = true;
                        this.menuIndex = 0;
                        repaint();
                        return;
                    }
                    // When the view scrolls, the board is redrawn into the back buffer at once,
                    // and step 30 makes the next paint look up the unit under the cursor again.
                    if (moveCursorByKey(key) == 1) {
                        drawMap(this.backGraphics);
                        drawUnitInfo(this.backGraphics, -1);
                        drawOverlay(graphics);
                        this.subPhase = 30;
                    }
                }
                repaint();
                return;
            case 100:
                if (key == KEY_NUM5) {
                    // '5' starts a move only for a unit whose acted bits are clear and whose side
                    // field is non-zero, the side that startChapter's heroes play on.
                    if (((units[selectedUnit].steps & 3) == 0) && ((units[selectedUnit].steps & 12) != 0)) {
                        this.phase = 400;
                        this.subPhase = 0;
                        this.inputEnabled = false;
                        return;
                    }
                    return;
                }
                if (key == KEY_POUND) {
                    this.subPhase = 20;
                } else {
                    // The left soft key opens the pause menu, remembering the current phase, step
                    // and input state.
                    if (key == -6) {
                        if (this.phase <= 100) {
                            return;
                        }
                        this.savedPhase = this.phase;
                        this.savedSubPhase = this.subPhase;
                        this.savedInputEnabled = this.inputEnabled;
                        this.phase = 1700;
                        this.subPhase = 0;
                        this.inputEnabled = true;
                        this.menuIndex = 0;
                        repaint();
                        return;
                    }
                    if (moveCursorByKey(key) == 1) {
                        drawMap(this.backGraphics);
                        drawUnitInfo(this.backGraphics, -1);
                        drawOverlay(graphics);
                        this.subPhase = 30;
                    }
                }
                repaint();
                break;
            default:
                break;
        }
    }

    /**
     * Chooses where the selected hero walks (phase 400). The right soft key abandons the move. '5'
     * accepts a cell that getMoveDirection reaches; drawHeroMove then commits it at step 300.
     */
    private void handleMoveInput(Graphics graphics, int key) {
        switch (this.subPhase) {
            case 100:
                // Cancel: enterMapAt puts the unit back at cursorPacked and returns to phase 300,
                // and the move marks are cleared.
                if (key == -7) {
                    enterMapAt(graphics, 300);
                    map.clearFlags();
                } else if (key == KEY_NUM5) {
                    // 4 matches the radius that markMoveRange highlights.
                    if (abs(units[selectedUnit].col - cursor.col) + abs(units[selectedUnit].row - cursor.row) > 4) {
                        return;
                    }
                    if (getMoveDirection(cursor.col, cursor.row) == -1) {
                        return;
                    }
                    this.subPhase = 300;
                } else if (moveCursorByKey(key) == 1) {
                    drawMap(this.backGraphics);
                    drawUnitInfo(this.backGraphics, -1);
                    drawOverlay(graphics);
                    this.subPhase = 50;
                }
                repaint();
                return;
            default:
                return;
        }
    }

    /**
     * Reads record 1 in the layout saveGame writes: stage, then the four heroes' brushValue, each
     * a big-endian short. Any failure, including a missing store, starts a new game through phase
     * 100; success goes to phase 200, where startChapter rebuilds the stage and refills HP and MP.
     */
    private void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("samkukji2", false);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            this.stage = stream.readShort();
            units[0].brushValue = stream.readShort();
            units[1].brushValue = stream.readShort();
            units[2].brushValue = stream.readShort();
            units[3].brushValue = stream.readShort();
            store.closeRecordStore();
        } catch (Exception e) {
            this.phase = 100;
            this.subPhase = 0;
            return;
        }
        this.phase = 200;
        this.subPhase = 0;
    }

    /**
     * Returns true when the store opens without being created; any exception counts as no save.
     */
    private boolean hasSave() {
        boolean result;
        try {
            RecordStore store = RecordStore.openRecordStore("samkukji2", false);
            result = true;
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            result = false;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    // Projects a map cell onto the isometric screen, relative to the scroll origin.
    private void projectToScreen(int col, int row, int dx, int dy) {
        // Example: the scroll cell itself projects to (57, 50); one column right gives (76, 60),
        // and one row down gives (38, 60).
        int dCol = col - scrollX;
        int dRow = row - scrollY;
        screenX = (dCol + 4) * 19 - (dRow + 1) * 19 + dx;
        screenY = (dCol + 4) * 10 + (dRow + 1) * 10 + dy;
    }

    /**
     * Moves the selected unit one cell toward cursor on the axis getMoveDirection picks and
     * returns 0 once it stands on cursor, 1 otherwise. With a blocked path (-1) it returns 1
     * without moving. On arrival during phase 1100 it sets the next phase: 1300 for a move-only
     * action, 1200 for an attack.
     */
    private int moveUnitStep() {
        int dir = getMoveDirection(cursor.col, cursor.row);
        if (dir == 1) {
            if (cursor.col > units[selectedUnit].col) {
                // Clearing the old cell before changing col and setting the new one after keeps
                // the grid's record of the unit in step with its position.
                map.clearTile(units[selectedUnit].col, units[selectedUnit].row);
                units[selectedUnit].col++;
                map.setTile(units[selectedUnit].col, units[selectedUnit].row, selectedUnit);
            } else if (cursor.col < units[selectedUnit].col) {
                map.clearTile(units[selectedUnit].col, units[selectedUnit].row);
                units[selectedUnit].col--;
                map.setTile(units[selectedUnit].col, units[selectedUnit].row, selectedUnit);
            }
        } else if (dir == 2) {
            if (cursor.row > units[selectedUnit].row) {
                map.clearTile(units[selectedUnit].col, units[selectedUnit].row);
                units[selectedUnit].row++;
                map.setTile(units[selectedUnit].col, units[selectedUnit].row, selectedUnit);
            } else if (cursor.row < units[selectedUnit].row) {
                map.clearTile(units[selectedUnit].col, units[selectedUnit].row);
                units[selectedUnit].row--;
                map.setTile(units[selectedUnit].col, units[selectedUnit].row, selectedUnit);
            }
        }
        if ((units[selectedUnit].col == cursor.col) && (units[selectedUnit].row == cursor.row)) {
            if (this.phase == 1100) {
                scrollX = units[selectedUnit].col;
                scrollY = units[selectedUnit].row;
                if (this.actionType == 1) {
                    this.phase = 1300;
                    this.subPhase = 0;
                } else {
                    this.phase = 1200;
                    this.subPhase = 0;
                }
            }
            return 0;
        }
        return 1;
    }

    /**
     * Phase 1200, the enemy's attack. subPhase is incremented before use. On the first call, from
     * 0 to 1, actionType picks a base: 200 for melee, 600 and 700 for the two skills, while
     * actionType 1 goes straight to phase 1300. Afterwards subPhase minus base minus 1 is the
     * frame, so 201 is frame 0 of scene 1, or of scene 2 for brushType 6.
     */
    private void drawBattleAnimation(Graphics graphics) {
        this.subPhase++;
        if (this.subPhase < 100) {
            drawBackBuffer(graphics);
            switch (this.actionType) {
                case 1:
                    this.phase = 1300;
                    this.subPhase = 0;
                    return;
                case 2:
                    this.subPhase = 200;
                    return;
                case 4:
                    this.subPhase = 600;
                    return;
                case 5:
                    this.subPhase = 700;
                    return;
            }
        }
        if (this.subPhase < 300) {
            if (units[selectedUnit].brushType == 6) {
                drawBattleScene(graphics, this.subPhase - 201, 2);
            } else {
                drawBattleScene(graphics, this.subPhase - 201, 1);
            }
            return;
        } else if (this.subPhase < 700) {
            drawBattleScene(graphics, this.subPhase - 601, 7);
            return;
        } else if (this.subPhase < 800) {
            drawBattleScene(graphics, this.subPhase - 701, 8);
            return;
        } else {
            drawBattleScene(graphics, this.subPhase - 801, 9);
            return;
        }
    }

    /**
     * Wraps up an enemy action (phase 1300). Step 0 looks for a defeated unit. Steps 150-153 blink
     * it by toggling active on even and odd frames. Step 154 removes it from the board and the
     * grid, and step 0 then checks again. Step 200 marks the enemy as acted and passes to the next
     * enemy, or to 300 when none is left. Step 300 clears every acted flag and returns to the hero
     * turn.
     */
    private void finishEnemyAction(Graphics graphics) {
        switch (this.subPhase) {
            case 0:
                this.choice = findDefeatedUnit();
                if (this.choice == -1) {
                    this.subPhase = 200;
                } else {
                    this.subPhase = 150;
                }
                drawMap(this.backGraphics);
                drawUnitInfo(this.backGraphics, -1);
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                return;
            case 150:
            case 151:
            case 152:
            case 153:
                graphics.translate(this.offsetX, this.offsetY);
                units[this.choice].active = this.subPhase % 2 == 0;
                this.subPhase++;
                drawMap(this.backGraphics);
                drawUnitInfo(this.backGraphics, -1);
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                return;
            case 154:
                units[this.choice].active = false;
                map.clearTile(units[this.choice].col, units[this.choice].row);
                drawMap(this.backGraphics);
                drawUnitInfo(this.backGraphics, -1);
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                this.subPhase = 0;
                return;
            default:
                return;
            case 200:
                // Marks the acting enemy as done by setting the acted bits to 1; masking with
                // 0xFFFC keeps side and the other bits.
                units[selectedUnit].steps = (units[selectedUnit].steps & 0xFFFC) | 1;
                if (findAvailableUnit(1) == -1) {
                    this.subPhase = 300;
                    return;
                } else {
                    // Step 3 in phase 1000 skips the cursor reset and looks for the next enemy.
                    this.subPhase = 3;
                    this.phase = 1000;
                    return;
                }
            case 300:
                // Clearing bits 0 and 1 on every active unit readies both sides for the next
                // round, which starts again at the hero map.
                this.subIndex = 0;
                for (; this.subIndex < 13; this.subIndex++) {
                    if (units[this.subIndex].active) {
                        units[this.subIndex].steps = units[this.subIndex].steps & 0xFFFC;
                    }
                }
                this.phase = 300;
                this.subPhase = 0;
                return;
        }
    }

    /**
     * Phase 1000. Step 0 hides the cursor and falls into step 3, which takes the next enemy still
     * to act, centres the view on it and moves to step 200, where the target is chosen. With no
     * enemy left the round ends at phase 1300 step 300; with no hero left, phase 1500 step 100
     * shows the game-over screen.
     */
    private void selectNextUnit(Graphics graphics) {
        switch (this.subPhase) {
            case 0:
                cursor.active = false;
                this.subPhase = 3;
            case 3:
                if ((this.selectedUnit = findAvailableUnit(1)) == -1) {
                    this.subPhase = 300;
                    this.phase = 1300;
                    this.selectedUnit = 0;
                    return;
                }
                cursor.col = units[this.selectedUnit].col;
                cursor.row = units[this.selectedUnit].row;
                this.scrollX = cursor.col;
                this.scrollY = cursor.row;
                this.actionType = 2;
                drawMap(this.backGraphics);
                drawUnitInfo(this.backGraphics, this.selectedUnit);
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                this.subPhase = 200;
                break;
            case 200:
                break;
            default:
                return;
        }
        // Pick the nearest living hero as the enemy's target.
        this.targetIndex = -1;
        this.selectIndex = 0;
        this.damage = 1000;
        this.subIndex = 0;
        // Only slots 0 to 4 are scanned, and slots whose side bits are 0 are skipped. damage holds
        // the best distance so far, starting at 1000, and on ties the lower slot is kept.
        while (this.subIndex < 5) {
            if (units[this.subIndex].active && (this.subIndex != this.selectedUnit) && ((units[this.subIndex].steps & 12) != 0)) {
                this.selectIndex = abs(units[this.subIndex].col - units[this.selectedUnit].col) + abs(units[this.subIndex].row - units[this.selectedUnit].row);
                if (this.damage > this.selectIndex) {
                    this.damage = this.selectIndex;
                    this.targetIndex = this.subIndex;
                }
            }
            this.subIndex++;
        }
        if (this.targetIndex == -1) {
            this.phase = 1500;
            this.subPhase = 100;
        } else {
            this.phase = 1100;
            this.subPhase = 0;
        }
        drawOverlay(graphics);
        drawBackBuffer(graphics);
    }

    /**
     * Phase 1100. Step 0 picks an action and a destination through chooseMoveTarget; step 300
     * walks the enemy there. A result of 3 always becomes the move-only action 1.
     */
    private void updateEnemyTurn(Graphics graphics) {
        switch (this.subPhase) {
            case 0:
                if ((units[selectedUnit].brushType == 4) || (units[selectedUnit].brushType == 5)) {
                    // randomRange(0, 12) gives 0 to 11, and % 3 != 0 holds for 8 of those 12
                    // values. Only brushType 4 above level 2 with at least 20 MP takes this
                    // branch; it aims two cells off the target with mode 1 and then uses the 20 MP
                    // skill, actionType 5.
                    if ((units[selectedUnit].mp > 19) && (randomRange(0, 12) % 3 != 0) && (((units[selectedUnit].brushValue >> 8) > 2) && (units[selectedUnit].brushType == 4))) {
                        this.tempValue = chooseMoveTarget(1);
                        if (this.tempValue == -1) {
                            this.subPhase = 0;
                            this.phase = 1300;
                        } else if (this.tempValue == 3) {
                            this.subPhase = 300;
                            this.actionType = 1;
                        } else {
                            this.subPhase = 300;
                            this.actionType = 5;
                        }
                    } else if ((units[selectedUnit].mp > 9) && (randomRange(0, 12) % 2 != 0)) {
                        this.tempValue = chooseMoveTarget(0);
                        if (this.tempValue == -1) {
                            this.phase = 1300;
                            this.subPhase = 0;
                        } else if (this.tempValue == 3) {
                            this.subPhase = 300;
                            this.actionType = 1;
                        } else {
                            this.subPhase = 300;
                            this.actionType = 4;
                        }
                    } else {
                        this.tempValue = chooseMoveTarget(0);
                        if (this.tempValue == -1) {
                            this.phase = 1300;
                            this.subPhase = 0;
                        } else if (this.tempValue == 3) {
                            this.subPhase = 300;
                            this.actionType = 1;
                        } else {
                            this.subPhase = 300;
                            this.actionType = 2;
                        }
                    }
                } else {
                    // Other types: a -1 result jumps to step 200 of phase 1300, marking the enemy
                    // done without the defeat check.
                    this.actionType = chooseMoveTarget(0);
                    if (this.actionType == -1) {
                        this.subPhase = 200;
                        this.phase = 1300;
                        return;
                    } else if (this.actionType == 3) {
                        this.actionType = 1;
                        this.subPhase = 300;
                        return;
                    } else {
                        this.subPhase = 300;
                        this.actionType = 2;
                        return;
                    }
                }
                return;
            case 300:
                // Each call moves one cell, and the budget in choice is checked after the move, so
                // with choice 3 up to four cells are walked before the enemy stops short at phase
                // 1300. Arrival ends the loop with the phase moveUnitStep set. A blocked path
                // keeps returning 1 without moving, so the budget ends that case too.
                while (moveUnitStep() == 1) {
                    if (this.choice <= 0) {
                        this.subPhase = 0;
                        this.phase = 1300;
                        this.scrollX = units[this.selectedUnit].col;
                        this.scrollY = units[this.selectedUnit].row;
                        drawMap(this.backGraphics);
                        drawUnitInfo(this.backGraphics, this.selectedUnit);
                        drawOverlay(graphics);
                        drawBackBuffer(graphics);
                        return;
                    }
                    this.choice--;
                }
                this.scrollX = units[this.selectedUnit].col;
                this.scrollY = units[this.selectedUnit].row;
                drawMap(this.backGraphics);
                drawUnitInfo(this.backGraphics, this.selectedUnit);
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the cutscene step named by subPhase; keys in handleCutsceneInput move it on.
     * startChapter sets subPhase to (stage + 2) * 100, so stage 1 opens the script at 300, stage 2
     * at 400, and so on up to stage 6 at 800. Stages 3, 7 and 8 give 500, 900 and 1000, which go
     * straight to the menu. Steps 0-4 are the information screen reached from the main menu; 103
     * and 105 are the fight/save/load menu.
     */
    private void drawCutscene(Graphics graphics) {
        switch (this.subPhase) {
            case 0:
                this.inputEnabled = true;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            // Stages without dialogue go straight to the menu, centred on slot 0; the code falls
            // through to draw the board with the ready prompt, and the repaint shows the menu
            // next.
            case 500:
            case 900:
            case 1000:
                this.subPhase = 103;
                this.scrollX = units[0].col;
                this.scrollY = units[0].row;
                System.gc();
                repaint();
            case 100:
                System.gc();
                drawMap(this.backGraphics);
                drawDialog(this.backGraphics, 0, 0);
                drawPopup(this.backGraphics, 4, 6, 1);
                repaint();
                return;
            // 103 resets the menu row to 0 and becomes 105, which redraws the menu and its cursor
            // on each paint.
            case 103:
                this.choice = 0;
                this.subPhase = 105;
            case 105:
                drawBackBuffer(graphics);
                System.gc();
                drawPopup(backGraphics, 4, 6, 1);
                drawOutlinedText(backGraphics, 35, 1, "1.出  战");
                drawOutlinedText(backGraphics, 35, 17, "2.储  存");
                drawOutlinedText(backGraphics, 35, 33, "3.读  取");
                drawImageAt(backGraphics, 15, 12 + this.choice * 16, this.cursorIcon);
                drawBackBuffer(graphics);
                return;
            // Save or load confirmation: the dialog shows the matching question and the cursor
            // marks yes or no by subIndex.
            case 120:
            case 130:
                drawBackBuffer(graphics);
                System.gc();
                graphics.translate(this.offsetX, this.offsetY);
                if (this.subPhase == 120) {
                    drawDialog(backGraphics, 0, 1);
                } else {
                    drawDialog(backGraphics, 0, 2);
                }
                System.gc();
                drawPopup(backGraphics, 4, 6, 1);
                drawOutlinedText(backGraphics, 38, 0, "1.是");
                drawOutlinedText(backGraphics, 38, 16, "2.不 是");
                drawImageAt(backGraphics, 18, 12 + this.subIndex * 15, this.cursorIcon);
                drawBackBuffer(graphics);
                return;
            // Saving returns to the menu at 103; loading leaves this phase, to 200 on success or
            // to 100 on failure.
            case 125:
                System.gc();
                saveGame();
                this.subPhase = 103;
                return;
            case 135:
                System.gc();
                loadGame();
                return;
            // Opening story page of the chapter. The step moves on to 301, which draws nothing, so
            // the page stays until a key moves to 302.
            case 300:
                this.inputEnabled = true;
                System.gc();
                graphics.translate(this.offsetX, this.offsetY);
                drawStoryPage(graphics, 0);
                this.subPhase++;
                return;
            case 302:
                System.gc();
                drawFactionBanner(this.backGraphics, 0);
                drawDialog(this.backGraphics, 1, 3);
                drawBackBuffer(graphics);
                this.scrollX = units[1].col;
                this.scrollY = units[1].row;
                return;
            case 303:
                drawBackBuffer(graphics);
                System.gc();
                drawDialog(this.backGraphics, 1, 4);
                return;
            case 304:
                System.gc();
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 0, 5);
                return;
            case 305:
                System.gc();
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 0, 6);
                return;
            case 306:
                System.gc();
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 3, 7);
                return;
            case 307:
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 3, 8);
                return;
            case 308:
                System.gc();
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 2, 9);
                return;
            case 309:
                System.gc();
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 2, 10);
                return;
            case 310:
                System.gc();
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 1, 11);
                return;
            case 311:
                System.gc();
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 8, 12);
                return;
            case 312:
                System.gc();
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 8, 13);
                return;
            case 313:
                System.gc();
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 8, 14);
                return;
            case 314:
                System.gc();
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 8, 15);
                return;
            case 315:
                System.gc();
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 8, 16);
                return;
            case 316:
                System.gc();
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 1, 17);
                return;
            case 317:
                System.gc();
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 8, 18);
                return;
            case 318:
                System.gc();
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 8, 19);
                return;
            case 319:
                System.gc();
                drawBackBuffer(graphics);
                drawFactionBanner(this.backGraphics, 1);
                drawDialog(this.backGraphics, 5, 20);
                return;
            case 320:
                System.gc();
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 4, 21);
                return;
            case 321:
                System.gc();
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 4, 22);
                return;
            case 322:
                System.gc();
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 4, 23);
                return;
            case 323:
                System.gc();
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 4, 24);
                return;
            case 324:
                System.gc();
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 4, 25);
                return;
            case 400:
                System.gc();
                graphics.translate(this.offsetX, this.offsetY);
                drawStoryPage(graphics, 1);
                this.scrollX = units[1].col;
                this.scrollY = units[1].row;
                drawFactionBanner(this.backGraphics, 0);
                drawDialog(this.backGraphics, 0, 26);
                return;
            case 401:
                System.gc();
                drawFactionBanner(this.backGraphics, 0);
                drawDialog(this.backGraphics, 0, 27);
                drawBackBuffer(graphics);
                return;
            case 402:
                System.gc();
                drawDialog(this.backGraphics, 3, 28);
                drawBackBuffer(graphics);
                return;
            case 403:
                System.gc();
                drawDialog(this.backGraphics, 3, 29);
                drawBackBuffer(graphics);
                return;
            case 404:
                System.gc();
                drawDialog(this.backGraphics, 3, 30);
                drawBackBuffer(graphics);
                return;
            case 405:
                System.gc();
                drawDialog(this.backGraphics, 3, 31);
                drawBackBuffer(graphics);
                return;
            case 406:
                System.gc();
                drawDialog(this.backGraphics, 0, 32);
                drawBackBuffer(graphics);
                return;
            case 407:
                System.gc();
                drawDialog(this.backGraphics, 0, 33);
                drawBackBuffer(graphics);
                return;
            case 408:
                System.gc();
                drawDialog(this.backGraphics, 2, 34);
                drawBackBuffer(graphics);
                return;
            case 409:
                System.gc();
                drawDialog(this.backGraphics, 0, 35);
                drawBackBuffer(graphics);
                return;
            case 410:
                System.gc();
                drawDialog(this.backGraphics, 0, 36);
                drawBackBuffer(graphics);
                return;
            case 411:
                System.gc();
                drawDialog(this.backGraphics, 1, 37);
                drawBackBuffer(graphics);
                return;
            case 600:
                System.gc();
                graphics.translate(this.offsetX, this.offsetY);
                drawStoryPage(graphics, 2);
                this.scrollX = units[1].col;
                this.scrollY = units[1].row;
                return;
            case 601:
                System.gc();
                drawFactionBanner(this.backGraphics, 0);
                drawDialog(this.backGraphics, 8, 38);
                drawBackBuffer(graphics);
                return;
            case 602:
                System.gc();
                drawDialog(this.backGraphics, 8, 39);
                drawBackBuffer(graphics);
                return;
            case 603:
                System.gc();
                drawDialog(this.backGraphics, 8, 40);
                drawBackBuffer(graphics);
                return;
            case 604:
                System.gc();
                drawDialog(this.backGraphics, 8, 41);
                drawBackBuffer(graphics);
                return;
            case 605:
                System.gc();
                drawDialog(this.backGraphics, 3, 42);
                drawBackBuffer(graphics);
                return;
            case 606:
                System.gc();
                drawDialog(this.backGraphics, 3, 43);
                drawBackBuffer(graphics);
                return;
            case 700:
                System.gc();
                this.inputEnabled = true;
                drawFactionBanner(this.backGraphics, 0);
                drawDialog(this.backGraphics, 2, 44);
                drawBackBuffer(graphics);
                return;
            case 701:
                System.gc();
                drawDialog(this.backGraphics, 2, 45);
                drawBackBuffer(graphics);
                return;
            case 702:
                System.gc();
                drawDialog(this.backGraphics, 2, 46);
                drawBackBuffer(graphics);
                return;
            case 703:
                System.gc();
                drawDialog(this.backGraphics, 2, 47);
                drawBackBuffer(graphics);
                return;
            case 704:
                System.gc();
                drawDialog(this.backGraphics, 0, 48);
                drawBackBuffer(graphics);
                return;
            case 705:
                System.gc();
                drawDialog(this.backGraphics, 0, 49);
                drawBackBuffer(graphics);
                return;
            case 706:
                System.gc();
                drawDialog(this.backGraphics, 0, 50);
                drawBackBuffer(graphics);
                return;
            case 707:
                System.gc();
                drawDialog(this.backGraphics, 0, 51);
                drawBackBuffer(graphics);
                return;
            case 708:
                System.gc();
                drawDialog(this.backGraphics, 0, 52);
                drawBackBuffer(graphics);
                return;
            case 709:
                System.gc();
                drawDialog(this.backGraphics, 1, 53);
                drawBackBuffer(graphics);
                return;
            case 800:
                System.gc();
                this.inputEnabled = true;
                graphics.translate(this.offsetX, this.offsetY);
                drawStoryPage(graphics, 3);
                this.scrollX = units[1].col;
                this.scrollY = units[1].row;
                return;
            case 801:
                System.gc();
                drawFactionBanner(this.backGraphics, 1);
                drawDialog(this.backGraphics, 4, 54);
                drawBackBuffer(graphics);
                return;
            case 802:
                System.gc();
                drawDialog(this.backGraphics, 4, 55);
                drawBackBuffer(graphics);
                return;
            case 803:
                System.gc();
                drawDialog(this.backGraphics, 4, 56);
                drawBackBuffer(graphics);
                return;
            case 804:
                System.gc();
                drawDialog(this.backGraphics, 4, 57);
                drawBackBuffer(graphics);
                return;
            case 805:
                System.gc();
                drawDialog(this.backGraphics, 4, 58);
                drawBackBuffer(graphics);
                return;
            case 806:
                System.gc();
                drawFactionBanner(this.backGraphics, 0);
                drawDialog(this.backGraphics, 0, 59);
                drawBackBuffer(graphics);
                return;
            case 807:
                System.gc();
                drawDialog(this.backGraphics, 0, 60);
                drawBackBuffer(graphics);
                return;
            case 808:
                System.gc();
                drawDialog(this.backGraphics, 0, 61);
                drawBackBuffer(graphics);
                return;
            case 809:
                System.gc();
                drawDialog(this.backGraphics, 0, 62);
                drawBackBuffer(graphics);
                return;
            case 810:
                System.gc();
                drawDialog(this.backGraphics, 0, 63);
                drawBackBuffer(graphics);
                return;
            case 811:
                System.gc();
                drawDialog(this.backGraphics, 0, 64);
                drawBackBuffer(graphics);
                return;
            case 812:
                System.gc();
                drawDialog(this.backGraphics, 0, 65);
                drawBackBuffer(graphics);
                return;
            case 813:
                System.gc();
                drawDialog(this.backGraphics, 0, 66);
                drawBackBuffer(graphics);
                return;
            case 814:
                System.gc();
                drawDialog(this.backGraphics, 8, 67);
                drawBackBuffer(graphics);
                return;
            case 815:
                System.gc();
                drawDialog(this.backGraphics, 8, 68);
                drawBackBuffer(graphics);
                return;
            case 816:
                System.gc();
                drawDialog(this.backGraphics, 8, 69);
                drawBackBuffer(graphics);
                return;
            case 817:
                System.gc();
                drawDialog(this.backGraphics, 3, 60);
                drawBackBuffer(graphics);
                return;
            case 818:
                System.gc();
                drawDialog(this.backGraphics, 3, 61);
                drawBackBuffer(graphics);
                return;
            case 819:
                System.gc();
                drawDialog(this.backGraphics, 3, 62);
                drawBackBuffer(graphics);
                return;
            case 999:
                System.gc();
                drawBackBuffer(graphics);
                drawDialog(this.backGraphics, 0, 4);
                this.subPhase = 304;
                return;
            // Closing story page after the last stage. It is drawn to the screen and into the back
            // buffer so that step 1101 can show it again.
            case 1100:
                System.gc();
                this.inputEnabled = true;
                graphics.translate(this.offsetX, this.offsetY);
                drawStoryPage(graphics, 4);
                drawStoryPage(this.backGraphics, 4);
                return;
            case 1101:
                drawBackBuffer(graphics);
                return;
            default:
                return;
        }
        // Publisher information screen shown for sub-phases 0 to 4.
        System.gc();
        graphics.translate(this.offsetX, this.offsetY);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawString("示例公司独家发行", 64, 10, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("www.publisher.example", 64, 30, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("客服电话：", 64, 50, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("010-00000000", 64, 70, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("客服信箱：support", 64, 90, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("@publisher.example", 64, 110, Graphics.HCENTER | Graphics.TOP);
        repaint();
    }

    /**
     * Starts a new game: the four heroes at level 1 with 0 experience, and stage 1. brushValue 256
     * is level 1 (256 >> 8) with a low byte of 0.
     */
    void initUnits() {
        this.subPhase = 0;
        units[0].brushValue = 256;
        units[1].brushValue = 256;
        units[2].brushValue = 256;
        units[3].brushValue = 256;
        this.stage = 1;
    }

    /**
     * Moves the cursor one cell by game action, clamped to 0..15, and scrolls the view one cell
     * when the cursor leaves the box x 19..101, y 15..70. Returns 1 when it scrolled, so the
     * caller must redraw the back buffer. Example: from the scroll cell at (57, 50), two presses
     * of up reach (95, 30); a third gives x 114 and scrolls.
     */
    int moveCursorByKey(int key) {
        switch (getGameAction(key)) {
            // Up lowers the row, which moves the cell right and up on screen, so only the right
            // and top edges are checked; each direction checks the two edges it moves toward.
            case UP:
                cursor.row--;
                if (cursor.row < 0) {
                    cursor.row = 0;
                }
                projectToScreen(cursor.col, cursor.row, 0, 0);
                if (screenX > 101 || screenY < 15) {
                    scrollY--;
                    return 1;
                }
                return 0;
            case LEFT:
                cursor.col--;
                if (cursor.col < 0) {
                    cursor.col = 0;
                }
                projectToScreen(cursor.col, cursor.row, 0, 0);
                if (screenX < 19 || screenY < 15) {
                    scrollX--;
                    return 1;
                }
                return 0;
            case RIGHT:
                cursor.col++;
                if (cursor.col >= 16) {
                    cursor.col = 15;
                }
                projectToScreen(cursor.col, cursor.row, 0, 0);
                if (screenX > 101 || screenY > 70) {
                    scrollX++;
                    return 1;
                }
                return 0;
            case DOWN:
                cursor.row++;
                if (cursor.row >= 16) {
                    cursor.row = 15;
                }
                projectToScreen(cursor.col, cursor.row, 0, 0);
                if (screenX < 19 || screenY > 70) {
                    scrollY++;
                    return 1;
                }
                return 0;
        }
        return 0;
    }

    /**
     * Phase 1500. Step 0 raises stage, steps 0 to 3 show the victory banner for four paints, and
     * step 4 builds the new stage through phase 200. Steps 100 and 200 draw the game-over screen
     * until keyPressed restarts the stage at phase 200.
     */
    private void drawVictory(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (this.subPhase) {
            case 0:
                // After stage 8 the next stage places no units, and startChapter's (stage + 2) *
                // 100 gives 1100, the closing story page.
                this.stage++;
                this.inputEnabled = false;
            case 1:
            case 2:
            case 3:
                drawBackBuffer(graphics);
                graphics.translate(this.offsetX, this.offsetY);
                drawFrame(graphics, 1, 22, 125, 40);
                drawOutlinedText(graphics, 35, 25, "我军胜利");
                this.subPhase++;
                return;
            case 4:
                this.phase = 200;
                this.subPhase = 0;
                return;
            case 100:
            case 200:
                graphics.translate(this.offsetX, this.offsetY);
                clearScreen(graphics);
                drawOutlinedText(graphics, 37, (getHeight() - 7) / 2, "游戏结束");
                return;
            default:
                return;
        }
    }

    /**
     * Rebuilds the board for the current stage. Hero slots keep brushTypes 0-3, and each stage
     * then places its own units. Only slots left active get HP and MP filled to their maxima. Phase
     * 1600 then opens the chapter's cutscene at (stage + 2) * 100; stage 2 gives 400.
     */
    void startChapter(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Clearing active first matters because stages place different subsets. drawMap,
        // findDefeatedUnit, findAvailableUnit and the victory check all skip slots that are not
        // active.
        for (int k = 0; k < 13; k++) {
            units[k].active = false;
        }
        // Slots 0 to 3 keep brushTypes 0 to 3; slots not listed for a stage stay inactive because
        // of the loop above.
        units[0].brushType = 0;
        units[1].brushType = 1;
        units[2].brushType = 2;
        units[3].brushType = 3;
        map.reset();
        this.drawPasses = 4;
        this.viewRange = 11;
        switch (this.stage) {
            case 1:
                units[0].paint(0, 6, 6, 308);
                units[1].paint(1, 6, 4, 308);
                units[2].paint(2, 4, 5, 308);
                units[3].paint(3, 5, 7, 308);
                units[6].configure(6, 7, 11, 2, 512, 256);
                units[7].configure(7, 6, 12, 4, 768, 256);
                units[8].configure(8, 6, 12, 6, 768, 256);
                units[9].configure(9, 5, 14, 5, 256, 512);
                units[10].configure(10, 7, 14, 7, 512, 256);
                units[11].configure(11, 7, 12, 8, 512, 256);
                units[12].configure(12, 5, 14, 9, 256, 256);
                break;
            case 2:
                units[1].paint(1, 4, 6, 308);
                units[3].paint(3, 4, 7, 308);
                units[6].configure(6, 4, 14, 8, 256, 768);
                units[7].configure(7, 5, 14, 9, 256, 512);
                units[8].configure(8, 5, 14, 7, 256, 512);
                units[9].configure(9, 5, 14, 6, 256, 512);
                break;
            case 3:
                units[0].paint(0, 3, 12, 276);
                units[1].paint(1, 4, 12, 276);
                units[2].paint(2, 3, 13, 276);
                units[3].paint(3, 2, 13, 276);
                units[5].configure(5, 4, 5, 5, 288, 1280);
                units[6].configure(6, 5, 5, 5, 288, 1280);
                units[7].configure(7, 5, 6, 5, 288, 768);
                units[8].configure(8, 5, 4, 5, 288, 768);
                units[9].configure(9, 6, 6, 4, 800, 768);
                units[10].configure(10, 6, 10, 5, 768, 768);
                units[11].configure(11, 7, 10, 4, 512, 768);
                units[12].configure(12, 7, 9, 5, 512, 768);
                break;
            case 4:
                units[0].paint(0, 1, 5, 308);
                units[1].paint(1, 1, 6, 308);
                units[2].paint(2, 1, 8, 308);
                units[3].paint(3, 1, 9, 308);
                units[5].configure(5, 4, 13, 6, 256, 1536);
                units[6].configure(6, 5, 10, 9, 256, 1536);
                units[7].configure(7, 6, 10, 10, 768, 1024);
                units[8].configure(8, 6, 10, 8, 768, 1024);
                units[9].configure(9, 6, 13, 7, 768, 1024);
                units[10].configure(10, 7, 11, 10, 512, 1024);
                units[11].configure(11, 7, 13, 8, 512, 1024);
                break;
            case 5:
                units[0].paint(0, 3, 7, 308);
                units[6].configure(6, 4, 12, 7, 256, 1536);
                units[7].configure(7, 5, 12, 6, 256, 1536);
                break;
            case 6:
                units[0].paint(0, 1, 4, 308);
                units[1].paint(1, 1, 5, 308);
                units[2].paint(2, 1, 3, 308);
                units[3].paint(3, 1, 6, 308);
                units[5].configure(5, 4, 14, 8, 256, 2048);
                units[6].configure(6, 5, 14, 9, 256, 2048);
                units[7].configure(7, 5, 14, 10, 256, 1536);
                units[8].configure(8, 5, 14, 7, 256, 1536);
                units[9].configure(9, 6, 10, 8, 768, 1536);
                units[10].configure(10, 6, 10, 9, 768, 1536);
                units[11].configure(11, 7, 10, 10, 512, 1536);
                units[12].configure(12, 7, 10, 11, 512, 1536);
                break;
            case 7:
                units[0].paint(0, 3, 13, 276);
                units[1].paint(1, 4, 13, 276);
                units[2].paint(2, 1, 13, 276);
                units[3].paint(3, 2, 13, 276);
                units[4].configure(4, 4, 4, 5, 288, 2560);
                units[5].configure(5, 5, 5, 5, 288, 2560);
                units[6].configure(6, 5, 6, 5, 288, 2048);
                units[7].configure(7, 5, 5, 4, 288, 2048);
                units[8].configure(8, 6, 6, 4, 800, 2048);
                units[9].configure(9, 6, 10, 5, 768, 2048);
                units[10].configure(10, 7, 10, 4, 512, 2048);
                units[11].configure(11, 7, 9, 5, 512, 2048);
                units[12].configure(12, 7, 9, 4, 512, 2048);
                break;
            case 8:
                units[0].paint(0, 1, 6, 308);
                units[1].paint(1, 1, 7, 308);
                units[2].paint(2, 1, 8, 308);
                units[3].paint(3, 1, 9, 308);
                units[4].configure(4, 4, 14, 7, 256, 3072);
                units[5].configure(5, 5, 14, 8, 256, 3072);
                units[6].configure(6, 5, 13, 7, 256, 2560);
                units[7].configure(7, 5, 5, 0, 288, 2560);
                units[8].configure(8, 5, 6, 0, 288, 2560);
                units[9].configure(9, 5, 7, 0, 288, 2560);
                units[10].configure(10, 6, 12, 8, 768, 2560);
                units[11].configure(11, 6, 12, 9, 768, 2560);
                units[12].configure(12, 6, 8, 0, 800, 2560);
                break;
        }
        this.phase = 1600;
        this.subPhase = (this.stage + 2) * 100;
        // Example: hero slot 0 at level 2 gets stat 0 of 160 + 2 * 15 = 190 HP.
        for (int k = 0; k < 13; k++) {
            if (units[k].active) {
                units[k].mp = getUnitStat(k, 1);
                units[k].hp = getUnitStat(k, 0);
            }
        }
        repaint();
    }

    /**
     * Puts the selected unit back on the cell stored in cursorPacked, updates the grid, centres
     * the view there and switches to newPhase at step 0. It is used to undo a move.
     */
    private void enterMapAt(Graphics graphics, int newPhase) {
        // cursorPacked holds the last selected cell as row << 8 | col.
        cursor.col = this.cursorPacked & 0xff;
        cursor.row = this.cursorPacked >> 8;
        // On a first stage-1 play, a packed value of 0 means cell (0,0); cell (6,6) is used
        // instead, once.
        if ((this.firstRun == 0) && (cursor.col == 0) && (cursor.row == 0) && (this.stage == 1)) {
            cursor.row = 6;
            cursor.col = 6;
            this.firstRun = 1;
        }
        map.clearTile(units[selectedUnit].col, units[selectedUnit].row);
        units[selectedUnit].col = cursor.col;
        units[selectedUnit].row = cursor.row;
        map.setTile(units[selectedUnit].col, units[selectedUnit].row, selectedUnit);
        scrollX = cursor.col;
        scrollY = cursor.row;
        this.subPhase = 0;
        this.phase = newPhase;
    }

    /**
     * Dispatches phase 500 by subPhase range. Below 300 are the action menu and melee, 300-699 the
     * skill list and first skill, 700-799 the second skill, and 800 and above the third. These
     * ranges must match the steps handleActionInput sets.
     */
    private void drawHeroAction(Graphics graphics) {
        System.gc();
        if (this.subPhase < 300) {
            System.gc();
            drawUnitMenu(graphics);
        } else if (this.subPhase < 700) {
            System.gc();
            drawFirstSkill(graphics);
        } else if (this.subPhase < 800) {
            System.gc();
            drawSecondSkill(graphics);
        } else {
            System.gc();
            drawThirdSkill(graphics);
        }
    }

    /**
     * Steps 500 to 510 show the skill list, 600 the target cursor, and from 610 the animation of
     * scene 3, whose frame is subPhase - 610.
     */
    private void drawFirstSkill(Graphics graphics) {
        switch (this.subPhase) {
            case 500:
                System.gc();
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                graphics.translate(this.offsetX, this.offsetY);
                // choice and selectIndex are reset before drawMagicMenu recounts the affordable
                // skills into choice.
                this.selectIndex = 0;
                this.choice = 0;
                if (drawMagicMenu(graphics) == -1) {
                    this.inputEnabled = false;
                    this.subPhase = 505;
                } else {
                    this.subPhase = 510;
                }
                System.gc();
                drawImageAt(graphics, 8, 10, cursorIcon);
                return;
            case 505:
                System.gc();
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                drawMagicMenu(graphics);
                break;
            case 506:
            case 507:
                break;
            case 510:
                System.gc();
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                drawMagicMenu(graphics);
                drawImageAt(graphics, 8, 10 + 15 * this.selectIndex, cursorIcon);
                return;
            // Target cursor: shows the stats of any unit under the cursor in the info strip, then
            // the arrow and marker.
            case 600:
                System.gc();
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                graphics.translate(this.offsetX, this.offsetY);
                this.tempValue = map.getTile(cursor.col, cursor.row);
                if (this.tempValue != -1) {
                    System.gc();
                    drawUnitInfo(this.backGraphics, this.tempValue);
                    drawBackBuffer(graphics);
                }
                System.gc();
                drawCursor(graphics);
                return;
            default:
                System.gc();
                drawOverlay(graphics);
                drawBattleScene(graphics, this.subPhase - 610, 3);
                this.subPhase++;
                return;
        }
        // The "MP" notice stays up for a few frames, then returns to the action menu.
        this.subPhase++;
        if (this.subPhase == 508) {
            this.subPhase = 0;
        }
    }

    /**
     * Steps: 700 is the target cursor, 710 onward draws scene 4, and 760 to 769 are slot 2's heal:
     * four frames of effect, two idle frames, the heal on 766, and two more frames before phase
     * 600 step 0.
     */
    private void drawSecondSkill(Graphics graphics) {
        switch (this.subPhase) {
            case 700:
                this.choice = 0;
                this.subIndex = 1;
                System.gc();
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                graphics.translate(this.offsetX, this.offsetY);
                this.tempValue = map.getTile(cursor.col, cursor.row);
                if (this.tempValue != -1) {
                    System.gc();
                    drawUnitInfo(this.backGraphics, this.tempValue);
                    drawBackBuffer(graphics);
                }
                System.gc();
                drawCursor(graphics);
                return;
            case 760:
            case 761:
            case 762:
            case 763:
                System.gc();
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                graphics.translate(this.offsetX, this.offsetY);
                projectToScreen(units[this.targetIndex].col, units[this.targetIndex].row, -15, -45);
                graphics.drawImage(effectFrames[3], screenX, screenY, 0);
                break;
            case 764:
            case 765:
                break;
            case 766:
                System.gc();
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                graphics.translate(this.offsetX, this.offsetY);
                // HP rises by selectIndex (50 or 100) but not past stat 0, and subIndex keeps the
                // real gain for display. Example: 150 of 190 HP healed by 50 ends at 190 and shows
                // 40. The healer pays 10 MP when it has that much and gains 10 experience.
                this.subIndex = units[this.targetIndex].hp;
                units[this.targetIndex].hp += this.selectIndex;
                if (units[this.targetIndex].hp > getUnitStat(this.targetIndex, 0)) {
                    units[this.targetIndex].hp = getUnitStat(this.targetIndex, 0);
                }
                this.subIndex = units[this.targetIndex].hp - this.subIndex;
                if ((units[selectedUnit].mp - 10) >= 0) {
                    units[selectedUnit].mp -= 10;
                }
                units[selectedUnit].brushValue += 10;
                projectToScreen(units[this.targetIndex].col, units[this.targetIndex].row, -5, -30);
                drawOutlinedText(graphics, screenX, screenY, this.subIndex + "");
            case 767:
            case 768:
                this.subPhase++;
                return;
            case 769:
                System.gc();
                this.phase = 600;
                // Unlike the attack scenes this sets step 0 directly, because step 769 does not
                // increment afterwards.
                this.subPhase = 0;
                return;
            default:
                System.gc();
                drawBattleScene(graphics, this.subPhase - 710, 4);
                this.subPhase++;
                return;
        }
        System.gc();
        this.subPhase++;
    }

    /**
     * Step 800 is the target cursor; from 810 onward the frame of scene 5 is subPhase - 810.
     */
    private void drawThirdSkill(Graphics graphics) {
        switch (this.subPhase) {
            case 800:
                System.gc();
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                graphics.translate(this.offsetX, this.offsetY);
                this.tempValue = map.getTile(cursor.col, cursor.row);
                if (this.tempValue != -1) {
                    drawUnitInfo(this.backGraphics, this.tempValue);
                    drawBackBuffer(graphics);
                }
                drawCursor(graphics);
                return;
            default:
                drawBattleScene(graphics, this.subPhase - 810, 5);
                this.subPhase++;
                return;
        }
    }

    /**
     * Step 0 draws the action menu, 200 the melee target cursor, and from 240 onward scene 0 with
     * frame subPhase - 240.
     */
    private void drawUnitMenu(Graphics graphics) {
        switch (this.subPhase) {
            case 0:
                System.gc();
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                graphics.translate(this.offsetX, this.offsetY);
                drawActionMenu(graphics, this.actionType);
                return;
            case 200:
                System.gc();
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                graphics.translate(this.offsetX, this.offsetY);
                this.tempValue = map.getTile(cursor.col, cursor.row);
                drawUnitInfo(this.backGraphics, this.tempValue);
                drawBackBuffer(graphics);
                drawCursor(graphics);
                return;
            default:
                System.gc();
                drawBattleScene(graphics, this.subPhase - 240, 0);
                this.subPhase++;
                return;
        }
    }

    /**
     * Wraps up a hero's action in phase 600. Steps 0-155 remove a defeated unit with the same
     * blink used in finishEnemyAction and award experience. Step 200 checks for a level-up, for
     * victory and for a hero still left to act. Steps 160-164 animate the level-up arrow.
     */
    private void finishHeroAction(Graphics graphics) {
        switch (this.subPhase) {
            case 0:
                this.choice = findDefeatedUnit();
                if (this.choice == -1) {
                    this.subPhase = 200;
                } else {
                    this.subPhase = 150;
                }
                drawMap(this.backGraphics);
                drawUnitInfo(this.backGraphics, -1);
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                return;
            case 150:
            case 151:
            case 152:
            case 153:
                graphics.translate(this.offsetX, this.offsetY);
                units[this.choice].active = this.subPhase % 2 == 0;
                this.subPhase++;
                drawMap(this.backGraphics);
                drawUnitInfo(this.backGraphics, -1);
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                return;
            case 154:
                graphics.translate(this.offsetX, this.offsetY);
                units[this.choice].active = false;
                map.clearTile(units[this.choice].col, units[this.choice].row);
                // Experience for the kill: 5 per level of the defeated unit above the hero, plus
                // 15, capped at 50; below 0 it becomes 1. Example: a level-3 enemy killed by a
                // level-1 hero gives 25. The right side reads the defeated slot from choice before
                // choice is overwritten.
                this.choice = ((units[this.choice].brushValue >> 8) - (units[selectedUnit].brushValue >> 8)) * 5 + 15;
                if (this.choice > 50) {
                    this.choice = 50;
                }
                if (this.choice < 0) {
                    this.choice = 1;
                }
                units[selectedUnit].brushValue += this.choice;
                this.subPhase++;
                drawMap(this.backGraphics);
                drawUnitInfo(this.backGraphics, -1);
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                return;
            case 155:
                this.subPhase = 0;
                drawMap(this.backGraphics);
                drawUnitInfo(this.backGraphics, -1);
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                return;
            case 160:
                this.delay = 50;
            case 161:
            case 162:
            case 163:
            case 164:
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                graphics.translate(this.offsetX, this.offsetY);
                projectToScreen(units[selectedUnit].col, units[selectedUnit].row, -10, -30);
                // The arrow rises one pixel per frame over steps 160 to 164; step 164 goes back to
                // 200 to finish the turn at the new level.
                graphics.drawImage(this.arrowDownImage, this.screenX, this.screenY - (this.subPhase - 160), 0);
                if (this.subPhase == 164) {
                    this.subPhase = 200;
                    this.delay = 300;
                } else {
                    this.subPhase++;
                }
                return;
            case 200:
                // Below 100 experience: look for an active unit with side bits 0. None left means
                // victory at phase 1500 step 0. Otherwise this hero is marked done and play
                // returns to the hero map, or, when no hero is left to act, goes to step 300,
                // which starts the enemy turn.
                if ((units[selectedUnit].brushValue & 255) < 100) {
                    this.choice = 0;
                    while ((this.choice < 13) && (!units[this.choice].active || ((units[this.choice].steps & 12) != 0))) {
                        this.choice++;
                    }
                    if (this.choice == 13) {
                        this.phase = 1500;
                        this.subPhase = 0;
                    } else {
                        units[selectedUnit].steps = (units[selectedUnit].steps & 0xFFFC) | 1;
                        if (findAvailableUnit(0) == -1) {
                            this.subPhase = 300;
                        } else {
                            this.phase = 300;
                            this.subPhase = 0;
                            repaint();
                        }
                    }
                } else {
                    // Level up: 100 experience points raise the level byte and refill HP and MP.
                    this.subPhase = 160;
                    // Example: brushValue 0x0170 (level 1, 112 experience) becomes 0x0270 and then
                    // 0x0200: level 2 with experience 0, so the surplus is dropped.
                    units[selectedUnit].brushValue += 256;
                    units[selectedUnit].brushValue &= 65280;
                    units[selectedUnit].hp = getUnitStat(selectedUnit, 0);
                    units[selectedUnit].mp = getUnitStat(selectedUnit, 1);
                }
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                return;
            case 300:
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                this.phase = 1000;
                this.subPhase = 0;
                return;
        }
    }

    /**
     * Phase 300, the hero map. Step 0 finds the first of slots 0 to 3 that is active, on side 1
     * and not yet done, centres the cursor on it and waits at step 100; if none qualifies, phase
     * 1500 step 100 shows the game-over screen. Step 20 draws the end-turn popup. Steps 30, 50 and
     * 100 share the tail below, which reads the unit under the cursor.
     */
    void drawHeroMap(Graphics graphics) {
        switch (this.subPhase) {
            case 0:
                this.choice = 0;
                while (this.choice < 4) {
                    if (!units[this.choice].active || ((units[this.choice].steps & 15) != 4)) {
                        this.choice++;
                        continue;
                    }
                    cursor.col = units[this.choice].col;
                    cursor.row = units[this.choice].row;
                    this.scrollX = cursor.col;
                    this.scrollY = cursor.row;
                    break;
                }
                if (this.choice == 4) {
                    this.phase = 1500;
                    this.subPhase = 100;
                    return;
                }
                this.subIndex = 0;
                cursor.active = true;
                this.subPhase = 100;
                drawMap(this.backGraphics);
                drawUnitInfo(this.backGraphics, this.choice);
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                graphics.translate(this.offsetX, this.offsetY);
                drawCursor(graphics);
                this.inputEnabled = true;
                // The repaint runs the tail on the next paint, which is where selectedUnit and
                // cursorPacked are set for this hero.
                repaint();
                return;
            case 20:
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                graphics.translate(this.offsetX, this.offsetY);
                drawPopup(graphics, 4, 6, 1);
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                drawOutlinedText(graphics, 35, 0, "1.回合结束");
                drawImageAt(graphics, 13, 11, this.cursorIcon);
                this.inputEnabled = true;
                return;
            case 30:
                this.subPhase = 50;
                break;
            case 50:
            case 100:
                break;
            default:
                return;
        }
        drawBackBuffer(graphics);
        graphics.translate(this.offsetX, this.offsetY);
        // selectedUnit follows the cursor onto a unit of either side, and cursorPacked records the
        // cell so a later undo knows where the unit started; step 100 marks the cursor over a
        // unit, 50 an empty cell.
        this.selectedUnit = map.getTile(cursor.col, cursor.row);
        if (this.selectedUnit != -1) {
            this.subPhase = 100;
            this.cursorPacked = (cursor.row << 8 | cursor.col);
            drawUnitInfo(this.backGraphics, this.selectedUnit);
            drawBackBuffer(graphics);
        } else if (this.subPhase != 50) {
            this.subPhase = 50;
        }
        drawCursor(graphics);
        this.inputEnabled = true;
    }

    /**
     * Phase 400. Step 0 marks reachable cells and redraws, then falls into 50, which moves to 100.
     * Steps 50 and 100 redraw the cursor and the stats of any unit under it. Step 300 commits the
     * move chosen in handleMoveInput and opens the action menu in phase 500 with wait preselected.
     */
    private void drawHeroMove(Graphics graphics) {
        System.gc();
        switch (this.subPhase) {
            case 0:
                this.inputEnabled = true;
                markMoveRange();
                drawMap(this.backGraphics);
                drawUnitInfo(this.backGraphics, -1);
                drawOverlay(graphics);
                drawBackBuffer(graphics);
            case 50:
                this.subPhase = 100;
                break;
            case 100:
                break;
            case 300:
                this.scrollX = cursor.col;
                this.scrollY = cursor.row;
                map.clearFlags();
                map.clearTile(units[this.selectedUnit].col, units[this.selectedUnit].row);
                units[this.selectedUnit].col = this.scrollX;
                units[this.selectedUnit].row = this.scrollY;
                map.setTile(units[this.selectedUnit].col, units[this.selectedUnit].row, this.selectedUnit);
                drawMap(this.backGraphics);
                drawUnitInfo(this.backGraphics, -1);
                this.actionType = 1;
                drawOverlay(graphics);
                drawBackBuffer(graphics);
                graphics.translate(this.offsetX, this.offsetY);
                drawActionMenu(graphics, this.actionType);
                this.phase = 500;
                this.subPhase = 0;
                repaint();
                return;
            default:
                return;
        }
        drawBackBuffer(graphics);
        graphics.translate(this.offsetX, this.offsetY);
        this.subIndex = map.getTile(cursor.col, cursor.row);
        if (this.subIndex != -1) {
            drawUnitInfo(this.backGraphics, this.subIndex);
            drawBackBuffer(graphics);
        }
        drawCursor(graphics);
    }

    /**
     * Returns a value from min up to max - 1, or min when the two are equal. Example:
     * randomRange(19, 25) takes nextInt % 6, which lies in -5..5, and its absolute value, giving
     * 19 to 24.
     */
    public int randomRange(int min, int max) {
        if (this.random == null) {
            this.random = new Random();
        }
        if (max == min) {
            return min;
        }
        return Math.abs(this.random.nextInt() % (max - min)) + min;
    }

    // Stores the stage and the four heroes' level/experience words as big-endian shorts.
    private void saveGame() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            // write sends only the low eight bits, so each value is split into high and low bytes,
            // the order readShort expects.
            output.write(this.stage >> 8);
            output.write(this.stage & 0xff);
            output.write(units[0].brushValue >> 8);
            output.write(units[0].brushValue & 0xff);
            output.write(units[1].brushValue >> 8);
            output.write(units[1].brushValue & 0xff);
            output.write(units[2].brushValue >> 8);
            output.write(units[2].brushValue & 0xff);
            output.write(units[3].brushValue >> 8);
            output.write(units[3].brushValue & 0xff);
            byte[] bytes = stream.toByteArray();
            // Record 1 is overwritten when the store exists; otherwise the store is created and
            // the first added record gets id 1. Any failure is ignored.
            if (hasSave()) {
                RecordStore store = RecordStore.openRecordStore("samkukji2", false);
                store.setRecord(1, bytes, 0, bytes.length);
                store.closeRecordStore();
            } else {
                RecordStore store = RecordStore.openRecordStore("samkukji2", true);
                store.addRecord(bytes, 0, bytes.length);
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets flag 1 on cells around the selected unit. A range r of 0 or more marks the cells
     * exactly r steps away, so 0 marks the unit's own cell and 1 its four neighbours. A negative r
     * marks a cross: -1 covers 1 to 2 cells in each direction and -2 covers 1 to 3, matching
     * getTargetInLine with ranges 2 and 3. Off-board cells are skipped.
     */
    private void markRange(int range) {
        int baseCol = units[selectedUnit].col;
        int baseRow = units[selectedUnit].row;
        if (range < 0) {
            for (int d = range - 1; d < range * -1 + 2; d++) {
                if (d != 0) {
                    int tx = d + baseCol;
                    int ty = baseRow;
                    if ((tx >= 0) && (ty >= 0) && (tx < 16) && (ty < 16)) {
                        map.setFlag(tx, ty, 1);
                    }
                }
            }
            for (int d = range - 1; d < range * -1 + 2; d++) {
                if (d != 0) {
                    int tx = baseCol;
                    int ty = d + baseRow;
                    if ((tx >= 0) && (ty >= 0) && (tx < 16) && (ty < 16)) {
                        map.setFlag(tx, ty, 1);
                    }
                }
            }
            return;
        }
        for (int dx = -1 * range; dx <= range; dx++) {
            int dy = range - abs(dx);
            int tx = baseCol + dx;
            int ty = baseRow + dy;
            if ((tx >= 0) && (ty >= 0) && (tx < 16) && (ty < 16)) {
                map.setFlag(tx, ty, 1);
            }
            // dy and -dy give both halves of the diamond; where dy is 0 the same cell is set
            // twice.
            ty = baseRow + dy * -1;
            if ((tx >= 0) && (ty >= 0) && (tx < 16) && (ty < 16)) {
                map.setFlag(tx, ty, 1);
            }
        }
    }

    /**
     * Sets flag 0 on each cell within Manhattan distance 4 that getMoveDirection can reach; cells
     * that fail, such as occupied ones, keep their flag.
     */
    private void markMoveRange() {
        int baseCol = units[selectedUnit].col;
        int baseRow = units[selectedUnit].row;
        for (int r = 0; r <= 4; r++) {
            for (int dx = -1 * r; dx <= r; dx++) {
                int dy = r - abs(dx);
                int tx = baseCol + dx;
                int ty = baseRow + dy;
                if ((tx >= 0) && (ty >= 0) && (tx < 16) && (ty < 16) && (getMoveDirection(tx, ty) != -1)) {
                    map.setFlag(tx, ty, 0);
                }
                if (dy != 0) {
                    ty = baseRow + dy * -1;
                    if ((tx >= 0) && (ty >= 0) && (tx < 16) && (ty < 16) && (getMoveDirection(tx, ty) != -1)) {
                        map.setFlag(tx, ty, 0);
                    }
                }
            }
        }
    }

    /**
     * page must be 0-7, one helpTexts entry with five lines.
     */
    private void drawHelpPage(Graphics graphics, int page) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        clearScreen(graphics);
        graphics.setColor(16776960);
        graphics.drawString("<<  帮  助 >>", 64, 15, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(16777215);
        graphics.drawString("翻页", 5, getHeight() - 15, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("返回", getWidth() - 5, getHeight() - 15, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(this.helpTexts[page][0], 64, 32, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(this.helpTexts[page][1], 64, 47, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(this.helpTexts[page][2], 64, 62, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(this.helpTexts[page][3], 64, 77, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(this.helpTexts[page][4], 64, 92, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws one chapter's seven storyTexts lines with the title in yellow; chapter must be 0 to 4
     * for the 35 entries.
     */
    private void drawStoryPage(Graphics graphics, int chapter) {
        clearScreen(graphics);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(255, 255, 0);
        graphics.drawString(this.storyTexts[chapter * 7 + 0], 15, 17, 0);
        graphics.setColor(255, 255, 255);
        graphics.drawString(this.storyTexts[chapter * 7 + 1], 5, 36, 0);
        graphics.drawString(this.storyTexts[chapter * 7 + 2], 5, 52, 0);
        graphics.drawString(this.storyTexts[chapter * 7 + 3], 5, 68, 0);
        graphics.drawString(this.storyTexts[chapter * 7 + 4], 5, 84, 0);
        graphics.drawString(this.storyTexts[chapter * 7 + 5], 5, 100, 0);
        graphics.drawString(this.storyTexts[chapter * 7 + 6], 5, 116, 0);
    }

    /**
     * Copies the back buffer to the given graphics at offsetX and offsetY.
     */
    private void drawBackBuffer(Graphics graphics) {
        graphics.drawImage(this.backBuffer, this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Called when the canvas is hidden. At subPhase 50 or 100 in any phase, or in phases 1000,
     * 1100, 1200, 1300 or 1500, it stores phase, subPhase and inputEnabled and opens the pause
     * menu, so play resumes only when the player leaves that menu.
     */
    public void hideNotify() {
        if ((this.subPhase == 50) || (this.subPhase == 100) || (this.phase == 1000) || (this.phase == 1100) || (this.phase == 1200) || (this.phase == 1300) || (this.phase == 1500)) {
            this.savedPhase = this.phase;
            this.savedSubPhase = this.subPhase;
            this.savedInputEnabled = this.inputEnabled;
            this.phase = 1700;
            this.subPhase = 0;
            this.inputEnabled = true;
            this.menuIndex = 0;
            repaint();
        }
    }

    public void showNotify() {
    }

    /**
     * Routes a key to the handler for the current phase and repaints afterwards; an exception from
     * any handler is swallowed.
     */
    public void keyPressed(int key) {
        System.gc();
        // The right soft key on the action menu (step 0) and the skill list (step 510) is turned
        // into '#', which handleActionInput treats as going back.
        if (key == -7 && this.phase == 500 && this.subPhase == 0) {
            key = KEY_POUND;
        }
        if (key == -7 && this.phase == 500 && this.subPhase == 510) {
            key = KEY_POUND;
        }
        try {
            Graphics graphics = this.currentGraphics;
            switch (this.phase) {
                // Any key skips the rest of the splash wait with the same transition paint makes
                // after 1.5 s.
                case -17:
                    this.showSplash = true;
                    this.now = 0L;
                    this.splashStart = 0L;
                    this.phase = 21;
                    this.splashImage = null;
                    System.gc();
                    playSound(1, 1, 5);
                    break;
                case 17:
                    this.showSplash = true;
                    this.now = 0L;
                    this.splashStart = 0L;
                    this.phase = -17;
                    this.mobileLogo = null;
                    System.gc();
                    break;
                // Any key ends the logo wait and shows the main menu.
                case 50:
                    this.phase++;
                    this.logoImage = null;
                    System.gc();
                    this.inputEnabled = true;
                    System.gc();
                    repaint();
                    return;
                case 51:
                    switch (getGameAction(key)) {
                        case UP:
                            this.choice--;
                            if (this.choice < 0) {
                                this.choice = 4;
                            }
                            break;
                        case DOWN:
                            this.choice++;
                            if (this.choice > 4) {
                                this.choice = 0;
                            }
                            break;
                    }
                    // Confirming: row 3 opens the information screen in phase 1600, row 2 the help
                    // pages, and row 4 sets exitRequested. Rows 0 and 1 stop the sound started
                    // after the splash and begin loading at phase 52, keeping choice so that phase
                    // 58 knows whether to load a save.
                    if (key == -6) {
                        if (this.choice == 3) {
                            this.phase = 1600;
                            this.subPhase = 0;
                            System.gc();
                            drawLoadingBar(graphics, 5);
                        } else {
                            if (this.choice == 2) {
                                this.phase = 60;
                                System.gc();
                                repaint();
                                return;
                            }
                            if (this.choice == 4) {
                                this.exitRequested = true;
                                this.inputEnabled = false;
                                return;
                            }
                            this.sound.stop();
                            this.phase++;
                            System.gc();
                            drawLoadingBar(graphics, 5);
                        }
                        this.inputEnabled = false;
                        return;
                    }
                    if (key == KEY_NUM1) {
                        this.choice = 0;
                        System.gc();
                        repaint();
                        return;
                    }
                    if (key == KEY_NUM2) {
                        this.choice = 1;
                        System.gc();
                        repaint();
                        return;
                    }
                    if (key == KEY_NUM3) {
                        this.choice = 2;
                        System.gc();
                        repaint();
                        return;
                    }
                    if (key == KEY_NUM4) {
                        this.choice = 3;
                        System.gc();
                        repaint();
                        return;
                    }
                    if (key == KEY_NUM5) {
                        this.choice = 4;
                        System.gc();
                        repaint();
                        return;
                    }
                    System.gc();
                    return;
                // Help pages: the left soft key or down goes forward and up goes back, wrapping
                // over pages 0 to 7.
                case 60:
                    if (key == -7) {
                        this.phase = 51;
                    }
                    if ((key == -6) || (key == -2)) {
                        this.pageIndex++;
                        if (this.pageIndex >= 8) {
                            this.pageIndex = 0;
                        }
                    }
                    if (key == -1) {
                        if (this.pageIndex < 1) {
                            this.pageIndex = 7;
                        } else {
                            this.pageIndex--;
                        }
                    }
                    System.gc();
                    return;
                case 300:
                    System.gc();
                    handleMapInput(graphics, key);
                    return;
                case 400:
                    System.gc();
                    handleMoveInput(graphics, key);
                    return;
                case 500:
                    System.gc();
                    handleActionInput(graphics, key);
                    return;
                // On the game-over screen (steps 100 and 200) a key restarts the current stage
                // through phase 200.
                case 1500:
                    System.gc();
                    if (this.subPhase == 100) {
                        this.phase = 200;
                        this.subPhase = 0;
                        return;
                    }
                    if (this.subPhase == 200) {
                        System.gc();
                        this.phase = 200;
                        this.subPhase = 0;
                    }
                    return;
                case 1600:
                    // The right soft key leaves any cutscene or menu of phase 1600 for the main
                    // menu.
                    if (key == -7) {
                        this.phase = 51;
                        return;
                    }
                    System.gc();
                    handleCutsceneInput(key);
                    return;
                case 1700:
                    // The right soft key resumes the saved state, also from the help pages.
                    if (key == -7) {
                        this.phase = this.savedPhase;
                        this.subPhase = this.savedSubPhase;
                        this.inputEnabled = this.savedInputEnabled;
                        this.showingPauseHelp = false;
                        this.pageIndex = 0;
                        repaint();
                        System.gc();
                        return;
                    }
                    switch (getGameAction(key)) {
                        case UP:
                            this.menuIndex--;
                            if (this.menuIndex < 0) {
                                this.menuIndex = 2;
                            }
                            break;
                        case DOWN:
                            this.menuIndex++;
                            if (this.menuIndex > 2) {
                                this.menuIndex = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    if (key == KEY_NUM1) {
                        this.menuIndex = 0;
                    }
                    if (key == KEY_NUM2) {
                        this.menuIndex = 1;
                    }
                    if (key == KEY_NUM3) {
                        this.menuIndex = 2;
                    }
                    // Entries: 0 shows help, 1 restarts the stage at phase 200, and 2 returns to
                    // the main menu. While help is shown the left soft key turns pages instead.
                    if ((key == -6) && !this.showingPauseHelp) {
                        if (this.menuIndex == 0) {
                            this.showingPauseHelp = true;
                            return;
                        }
                        if (this.menuIndex == 1) {
                            this.phase = 200;
                            this.subPhase = 0;
                            System.gc();
                            this.inputEnabled = false;
                            return;
                        }
                        if (this.menuIndex == 2) {
                            this.phase = 51;
                            System.gc();
                            this.inputEnabled = false;
                        }
                        return;
                    }
                    if ((key == -6) && this.showingPauseHelp) {
                        this.pageIndex++;
                        if (this.pageIndex >= 8) {
                            this.pageIndex = 0;
                        }
                    }
                    System.gc();
                    repaint();
                    break;
                default:
                    break;
            }
            repaint();
        } catch (Exception e) {
        }
    }

    /**
     * Dispatches on phase. Splash and loading phases run one step per call, and game phases hand
     * off to drawing routines that also advance subPhase. Any exception ends the call silently.
     */
    public void paint(Graphics graphics) {
        this.currentGraphics = graphics;
        try {
            switch (this.phase) {
                case -17:
                    // The image is drawn only on the first call; later calls just check the 1.5 s
                    // timer and request another paint.
                    if (this.showSplash) {
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(0, 0, 176, 208);
                        graphics.drawImage(this.splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        this.showSplash = false;
                        this.splashStart = System.currentTimeMillis();
                    }
                    this.now = System.currentTimeMillis();
                    if (this.now - this.splashStart > 1500L) {
                        this.showSplash = true;
                        this.now = 0L;
                        this.splashStart = 0L;
                        this.phase = 21;
                        this.splashImage = null;
                        System.gc();
                        // Starts the tone sequence once, as the splash ends.
                        playSound(1, 1, 5);
                    }
                    repaint();
                    return;
                case 17:
                    if (showSplash) {
                        graphics.drawImage(mobileLogo, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        showSplash = false;
                        splashStart = System.currentTimeMillis();
                    }
                    now = System.currentTimeMillis();
                    if (now - splashStart > 1500) {
                        showSplash = true;
                        now = 0;
                        splashStart = 0;
                        phase = -17;
                        mobileLogo = null;
                        System.gc();
                    }
                    repaint();
                    return;
                case 20:
                    phase++;
                    System.gc();
                    repaint();
                    return;
                case 21:
                    // The back buffer is created once, at screen size, before any game drawing
                    // needs it.
                    if (backBuffer == null) {
                        backBuffer = Image.createImage(getWidth(), getHeight());
                        backGraphics = backBuffer.getGraphics();
                    }
                    System.gc();
                    try {
                        if (subPhase == 1) {
                            tileImages = new Image[5];
                        }
                        // subPhase is set to 0 and then incremented below, so phase 50 starts with
                        // subPhase 1; phases 50 and 51 do not read it.
                        if (subPhase == 2) {
                            phase = 50;
                            subPhase = 0;
                        }
                    } catch (Exception e) {
                    }
                    splashStart = 0;
                    subPhase++;
                    return;
                case 50:
                    // The logo is drawn once; after 2 s phase 51 shows the menu.
                    if (this.loadStart == 0L) {
                        this.choice = 0;
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 128);
                        graphics.drawImage(this.logoImage, 0, 0, 0);
                        graphics.setColor(255, 255, 255);
                        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        this.loadStart = System.currentTimeMillis();
                    }
                    this.loadNow = System.currentTimeMillis();
                    if (this.loadNow - this.loadStart > 2000L) {
                        this.phase++;
                        logoImage = null;
                        System.gc();
                        repaint(0, 0, 128, 128);
                        return;
                    }
                    return;
                case 51:
                    this.inputEnabled = true;
                    System.gc();
                    drawMainMenu(graphics);
                    graphics.drawImage(this.cursorIcon, this.offsetX + 15, this.choice * 15 + 30, 0);
                    return;
                case 52: {
                    logoImage = null;
                    // Creates the 13 unit slots and the cursor; the game phases index units, so
                    // they rely on this step having run.
                    this.units = new TileBrush[13];
                    for (int k = 0; k < 13; k++) {
                        this.units[k] = new TileBrush();
                    }
                    this.cursor = new TileBrush();
                    drawLoadingBar(graphics, 5);
                    int k = 0;
                    try {
                        // A failed load ends the loop, leaving the later tileImages entries null.
                        for (; k < 5; k++) {
                            this.tileImages[k] = Image.createImage("/b" + k + ".png");
                        }
                    } catch (Exception e) {
                    }
                    System.gc();
                    drawLoadingBar(graphics, 20);
                    this.map = new TileGrid();
                    this.phase++;
                    return;
                }
                case 53:
                    logoImage = null;
                    System.gc();
                    drawLoadingBar(graphics, 30);
                    this.phase++;
                    return;
                case 54:
                    try {
                        this.unitFrames = new Image[32];
                        for (int k = 0; k < 8; k++) {
                            this.unitFrames[k] = Image.createImage("/" + k + "0.png");
                            this.unitFrames[8 + k] = Image.createImage("/" + k + "1.png");
                            this.unitFrames[16 + k] = Image.createImage("/" + k + "2.png");
                            this.unitFrames[24 + k] = Image.createImage("/" + k + "3.png");
                        }
                    } catch (Exception e) {
                    }
                    System.gc();
                    drawLoadingBar(graphics, 40);
                    this.phase++;
                    return;
                case 55:
                    try {
                        this.iconImages = new Image[6];
                        for (int k = 0; k < 6; k++) {
                            this.iconImages[k] = Image.createImage("/i" + k + ".png");
                        }
                    } catch (Exception e) {
                    }
                    this.phase++;
                    System.gc();
                    drawLoadingBar(graphics, 50);
                    return;
                case 56:
                    try {
                        this.effectImages = new Image[2];
                        this.effectImages[0] = Image.createImage("/e0.png");
                        this.effectImages[1] = Image.createImage("/e1.png");
                    } catch (Exception e) {
                    }
                    this.phase++;
                    System.gc();
                    drawLoadingBar(graphics, 55);
                    return;
                case 57:
                    try {
                        this.effectFrames = new Image[6];
                        for (int k = 0; k < 6; k++) {
                            this.effectFrames[k] = Image.createImage("/s" + k + ".png");
                        }
                    } catch (Exception e) {
                    }
                    this.phase++;
                    System.gc();
                    drawLoadingBar(graphics, 65);
                    return;
                case 58:
                    try {
                        this.selectImage = Image.createImage("/p0.png");
                        this.arrowImage = Image.createImage("/p2.png");
                        this.markerImage = Image.createImage("/p3.png");
                        this.arrowDownImage = Image.createImage("/p4.png");
                        System.gc();
                        map.images[0] = Image.createImage("/0.png");
                        map.images[1] = Image.createImage("/1.png");
                        map.images[2] = Image.createImage("/2.png");
                        map.images[3] = Image.createImage("/3.png");
                    } catch (Exception e) {
                    }
                    // choice still holds the main-menu row: 1 loads the save, any other row starts
                    // a new game at phase 100.
                    if (this.choice == 1) {
                        loadGame();
                    } else {
                        this.phase = 100;
                        this.subPhase = 0;
                    }
                    System.gc();
                    drawLoadingBar(graphics, 70);
                    return;
                case 60:
                    System.gc();
                    drawHelpPage(this.backGraphics, this.pageIndex);
                    drawBackBuffer(graphics);
                    System.gc();
                    repaint();
                    return;
                // Phases 100 and 200 leave the switch and reach the code after it, which builds
                // the stage.
                case 100:
                    System.gc();
                    initUnits();
                    this.phase = 200;
                    break;
                case 200:
                    break;
                case 300:
                    System.gc();
                    drawHeroMap(graphics);
                    return;
                case 400:
                    System.gc();
                    drawHeroMove(graphics);
                    return;
                case 500:
                    System.gc();
                    drawHeroAction(graphics);
                    return;
                case 600:
                    // Marks firstRun so that enterMapAt's (6,6) default applies only before the
                    // first completed hero action.
                    if (this.firstRun == 0) {
                        this.firstRun = 1;
                    }
                    System.gc();
                    finishHeroAction(graphics);
                    return;
                case 1000:
                    System.gc();
                    selectNextUnit(graphics);
                    return;
                case 1100:
                    System.gc();
                    updateEnemyTurn(graphics);
                    return;
                case 1200:
                    System.gc();
                    drawBattleAnimation(graphics);
                    return;
                case 1300:
                    System.gc();
                    finishEnemyAction(graphics);
                    return;
                case 1500:
                    System.gc();
                    drawVictory(graphics);
                    return;
                case 1600:
                    System.gc();
                    drawCutscene(graphics);
                    return;
                case 1700:
                    System.gc();
                    if (!this.showingPauseHelp) {
                        drawPopup(graphics, 4, 6, 100);
                        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        drawOutlinedText(graphics, 30, 7, "1.游戏帮助");
                        drawOutlinedText(graphics, 30, 25, "2.重新开始");
                        drawOutlinedText(graphics, 30, 42, "3.回主菜单");
                        drawImageAt(graphics, 10, 20 + this.menuIndex * 17, this.cursorIcon);
                        return;
                    }
                    drawHelpPage(graphics, this.pageIndex);
                    System.gc();
                    return;
                default:
                    return;
            }
            // Reached from phases 100 and 200: startChapter places the units and moves to phase
            // 1600, and a full loading bar is drawn for this one paint.
            System.gc();
            startChapter(graphics);
            drawLoadingBar(graphics, 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Plays tone data for soundId; only 1 is defined. A playing sound is replaced only by a call
     * of equal or higher priority, which then plays loops times. Otherwise a new Sound is built
     * with gain 128 and played once. A failure resets the priority so that the next call is not
     * blocked.
     */
    public void playSound(int priority, int soundId, int loops) {
        byte[] toneData = null;
        switch (soundId) {
            case 1:
                toneData = new byte[]{2, 74, 58, 64, 4, 0, -93, 32, -126, 112, 33, 2, -48, 32, -62, 16, 45, 2, 16, 45, 2, 16,
                        39, 2, 12, 33, 2, -48, 33, 2, 112, 33, 2, 112, 33, 2, 112, 33, 2, 112, 33, 2, -48, 33, 2, 112,
                        33, 2, 112, 33, 2, 112, 33, 2, -48, 33, 3, 80, 33, 2, -48, 33, 2, -48, 33, 2, -80, 33, 2, -80,
                        33, 2, -80, 33, 2, -80, 33, 2, 112, 33, 2, 112, 33, 2, 112, 33, 2, 112, 33, 2, -48, 33, 2, 112,
                        33, 2, 112, 33, 2, 112, 33, 2, -48, 33, 3, 80, 33, 2, -48, 33, 2, -48, 33, 2, -80, 33, 2, -80,
                        33, 2, -80, 33, 2, -80, 33, 2, 101, 0};
                break;
            default:
                break;
        }
        try {
            // Priority decides only whether a sound that is still playing gets replaced; with
            // nothing playing, a new Sound is always built.
            if (this.sound != null && this.sound.getState() == Sound.SOUND_PLAYING) {
                if (priority >= this.soundPriority) {
                    this.sound.stop();
                    this.sound.init(toneData, Sound.FORMAT_TONE);
                    this.sound.play(loops);
                    this.soundPriority = priority;
                }
            } else {
                this.sound = new Sound(toneData, Sound.FORMAT_TONE);
                this.sound.setGain(128);
                this.sound.play(1);
                this.soundPriority = priority;
            }
        } catch (Exception e) {
            this.soundPriority = 0;
        }
    }
}
