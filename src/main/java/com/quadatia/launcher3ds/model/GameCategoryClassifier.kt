/*
 * Assigns launcher grid entries a category by matching keywords, guesses a publisher label and
 * accent color from a game name, and splits a game folder name into a clean title and a variant
 * label. resolveCategoryId keeps a stored category ID when it is usable and otherwise falls back
 * to classifyCategory. classifyCategory sends app, folder and badge entries straight to
 * TOOLS_APPS. For other entries it tests one lowercased string against keyword groups in a fixed
 * order, and the first group that matches decides the category. inferPublisherAndColor and
 * splitGameFolderName work the same first-match way on a plain string and share no state with the
 * category functions or with each other.
 */
package com.quadatia.launcher3ds.model

import android.graphics.Color

/**
 * 游戏分类、发行商与详情页标题解析 Helper。
 */
object GameCategoryClassifier {

    /** 返回游戏最终分类 ID（优先沿用已有 categoryId，回退到自动分类） */
    fun resolveCategoryId(slot: GridSlotItem): String {
        // A stored ID is kept only if it is non-blank and is none of the five listed IDs. A slot
        // whose stored ID equals one of those five is always re-derived from its text, so those
        // values never come back from this function.
        if (slot.categoryId.isNotBlank() &&
            slot.categoryId !in listOf("mario_kirby", "zelda_action", "rpg_strategy", "fight_race", "avg_sim")
        ) {
            // Mapping through GameCategory.fromId means the returned string is the enum's own id,
            // not the raw stored text.
            val categoryFromId = GameCategory.fromId(slot.categoryId)
            // A stored ID that maps to ALL is not returned. ALL is never kept as a slot's
            // category, and such a slot falls through to keyword classification.
            if (categoryFromId != GameCategory.ALL) return categoryFromId.id
        }
        // This fallback covers blank IDs, the five listed IDs and IDs that map to ALL, so the
        // result is always the id of some GameCategory.
        return classifyCategory(slot).id
    }

    /** 按条目类型与标题/副标题/ROM 路径中的关键词自动归类 */
    fun classifyCategory(slot: GridSlotItem): GameCategory {
        // These three types skip keyword matching entirely. An Android app whose title contains
        // "mario" still lands in TOOLS_APPS rather than MARIO.
        if (slot.type == PlatformType.ANDROID_APP ||
            slot.type == PlatformType.FOLDER ||
            slot.type == PlatformType.BADGE
        ) {
            return GameCategory.TOOLS_APPS
        }
        // The three fields are joined with spaces, so keywords in the ROM path count as much as
        // words in the title. Lowercasing only changes Latin letters; the Chinese keywords match
        // exactly as written. Because of the spaces, a multi-word key such as "if 白夜" can match
        // across two fields, for example a title ending in "if" followed by a subtitle starting
        // with "白夜".
        val rawName = "${slot.title} ${slot.subtitle} ${slot.romPath}".lowercase()

        // Branches are tested top to bottom and the first hit wins, so a title containing both
        // "mario" and "奥运会" becomes MARIO, not RACING_SPORTS. Matching is plain substring search
        // with no word boundaries. A short key such as "ff", "ys" or "f1" matches any text
        // containing those letters, but only if no earlier group has already matched. Text that
        // matches no group becomes ACTION_ADV.
        return when {
            // 马里奥系列
            rawName.contains("马里奥") || rawName.contains("马力欧") || rawName.contains("mario") ||
                    rawName.contains("路易吉") || rawName.contains("luigi") ||
                    rawName.contains("瓦里奥") || rawName.contains("wario") ||
                    rawName.contains("耀西") || rawName.contains("yoshi") ||
                    rawName.contains("蘑菇队长") || rawName.contains("大金刚") || rawName.contains("donkey kong") ||
                    rawName.contains("马车") ->
                GameCategory.MARIO
            // 塞尔达系列
            rawName.contains("塞尔达") || rawName.contains("zelda") ||
                    rawName.contains("林克") || rawName.contains("link") ||
                    rawName.contains("海拉鲁") || rawName.contains("hyrule") ||
                    rawName.contains("时之笛") || rawName.contains("姆吉拉") ||
                    rawName.contains("风之杖") || rawName.contains("三角力量") ||
                    rawName.contains("众神的三角") || rawName.contains("缩小帽") ||
                    rawName.contains("梦见岛") || rawName.contains("黄昏公主") ||
                    rawName.contains("天空之剑") ->
                GameCategory.ZELDA
            // 宝可梦系列
            rawName.contains("宝可梦") || rawName.contains("pokemon") ||
                    rawName.contains("口袋妖怪") || rawName.contains("口袋怪兽") ||
                    rawName.contains("宠物小精灵") || rawName.contains("皮卡丘") || rawName.contains("pikachu") ->
                GameCategory.POKEMON
            // 星之卡比系列
            rawName.contains("卡比") || rawName.contains("kirby") ||
                    rawName.contains("星之卡片") || rawName.contains("镜之迷宫") ||
                    rawName.contains("梦之泉") || rawName.contains("三重豪华") ||
                    rawName.contains("机械行星") || rawName.contains("探索发现") ||
                    rawName.contains("毛线卡比") ->
                GameCategory.KIRBY
            // 火焰纹章系列
            rawName.contains("火焰纹章") || rawName.contains("火焰之纹章") || rawName.contains("圣火徽章") ||
                    rawName.contains("fire emblem") || rawName.contains("纹章之谜") ||
                    rawName.contains("圣战之系谱") || rawName.contains("多拉基亚") || rawName.contains("封印之剑") ||
                    rawName.contains("烈火之剑") || rawName.contains("圣魔之光石") || rawName.contains("苍炎之轨迹") ||
                    rawName.contains("晓之女神") || rawName.contains("觉醒 汉化") || rawName.contains("if 白夜") ||
                    rawName.contains("if 暗夜") || rawName.contains("if 透魔") || rawName.contains("回声 汉化") ||
                    rawName.contains("风花雪月") || rawName.contains("结合 engage") ->
                GameCategory.FIRE_EMBLEM
            // 格斗游戏系列
            rawName.contains("拳皇") || rawName.contains("kof") || rawName.contains("街头霸王") || rawName.contains("街霸") ||
                    rawName.contains("street fighter") || rawName.contains("铁拳") || rawName.contains("tekken") ||
                    rawName.contains("侍魂") || rawName.contains("samurai") || rawName.contains("死或生") ||
                    rawName.contains("dead or alive") || rawName.contains("月华剑士") || rawName.contains("罪恶装备") ||
                    rawName.contains("guilty gear") || rawName.contains("苍翼默示录") || rawName.contains("blazblue") ||
                    rawName.contains("大乱斗") || rawName.contains("smash") ||
                    rawName.contains("饿狼传说") || rawName.contains("致命狂怒") || rawName.contains("龙珠") ||
                    rawName.contains("dragon ball") || rawName.contains("火影") || rawName.contains("naruto") ||
                    rawName.contains("死神") || rawName.contains("bleach") || rawName.contains("刀魂") ||
                    rawName.contains("灵魂能力") || rawName.contains("soulcalibur") || rawName.contains("豪血寺") ||
                    rawName.contains("世界英雄") || rawName.contains("傲剑狂刀") || rawName.contains("vr战士") ||
                    rawName.contains("virtua fighter") || rawName.contains("格斗") || rawName.contains("fighting") ->
                GameCategory.FIGHTING
            // 竞速体育系列
            rawName.contains("赛车") || rawName.contains("竞速") || rawName.contains("极品飞车") ||
                    rawName.contains("need for speed") || rawName.contains("山脊赛车") ||
                    rawName.contains("ridge racer") || rawName.contains("gt赛车") || rawName.contains("gran turismo") ||
                    rawName.contains("头文字d") || rawName.contains("initial d") || rawName.contains("狂野飙车") ||
                    rawName.contains("asphalt") || rawName.contains("跑跑卡丁车") ||
                    rawName.contains("世嘉拉力") || rawName.contains("f1") || rawName.contains("卡丁车") ||
                    rawName.contains("racing") || rawName.contains("实况足球") || rawName.contains("pes") ||
                    rawName.contains("fifa") || rawName.contains("足球") ||
                    rawName.contains("soccer") || rawName.contains("football") || rawName.contains("篮球") ||
                    rawName.contains("nba") || rawName.contains("basketball") || rawName.contains("网球") ||
                    rawName.contains("tennis") || rawName.contains("高尔夫") || rawName.contains("golf") ||
                    rawName.contains("棒球") || rawName.contains("baseball") || rawName.contains("滑板") ||
                    rawName.contains("skate") || rawName.contains("滑雪") || rawName.contains("保龄球") ||
                    rawName.contains("台球") || rawName.contains("奥运会") || rawName.contains("体育") ||
                    rawName.contains("sports") ->
                GameCategory.RACING_SPORTS
            // 射击系列 (STG)
            rawName.contains("射击") || rawName.contains("雷电") || rawName.contains("raiden") ||
                    rawName.contains("彩京") || rawName.contains("stg") || rawName.contains("沙罗曼蛇") ||
                    rawName.contains("salamander") || rawName.contains("宇宙巡航机") || rawName.contains("gradius") ||
                    rawName.contains("斑鸠") || rawName.contains("ikaruga") || rawName.contains("怒首领蜂") || rawName.contains("donpachi") ||
                    rawName.contains("东方") || rawName.contains("touhou") ||
                    rawName.contains("皇牌空战") || rawName.contains("ace combat") || rawName.contains("星际火狐") || rawName.contains("star fox") ||
                    rawName.contains("魂斗罗") || rawName.contains("contra") || rawName.contains("装甲核心") || rawName.contains("armored core") ||
                    rawName.contains("毁灭战士") || rawName.contains("doom") || rawName.contains("荣誉勋章") || rawName.contains("使命召唤") || rawName.contains("call of duty") ||
                    rawName.contains("四国战机") || rawName.contains("音速战机") ||
                    rawName.contains("武装飞鸟") || rawName.contains("兵蜂") || rawName.contains("打飞机") || rawName.contains("空战") || rawName.contains("shmup") ->
                GameCategory.SHOOTING_STG
            // 策略模拟系列 (SLG)
            rawName.contains("机战") || rawName.contains("机器人大战") || rawName.contains("super robot") ||
                    rawName.contains("皇家骑士团") || rawName.contains("tactics ogre") || rawName.contains("最终幻想战略版") || rawName.contains("fft") ||
                    rawName.contains("梦幻模拟战") || rawName.contains("langrisser") ||
                    rawName.contains("三国志") || rawName.contains("信长之野望") || rawName.contains("高级战争") || rawName.contains("advance wars") ||
                    rawName.contains("大战略") || rawName.contains("文明") || rawName.contains("civilization") ||
                    rawName.contains("魔界战记") || rawName.contains("disgaea") || rawName.contains("战场女武神") || rawName.contains("valkyria") ||
                    rawName.contains("塔防") || rawName.contains("植物大战僵尸") || rawName.contains("圣剑同盟") || rawName.contains("弧光之源") || rawName.contains("光辉物语") ||
                    rawName.contains("战棋") || rawName.contains("策略") || rawName.contains("战略") || rawName.contains("slg") ->
                GameCategory.STRATEGY_SLG
            // 休闲模拟系列 (AVG/PUZ/STP/SG)
            rawName.contains("逆转裁判") || rawName.contains("大逆转裁判") || rawName.contains("ace attorney") ||
                    rawName.contains("雷顿") || rawName.contains("layton") || rawName.contains("极限脱出") || rawName.contains("zero escape") ||
                    rawName.contains("弹丸论破") || rawName.contains("danganronpa") || rawName.contains("流行之神") ||
                    rawName.contains("牧场物语") || rawName.contains("harvest moon") || rawName.contains("story of seasons") ||
                    rawName.contains("符文工房") || rawName.contains("rune factory") || rawName.contains("动物之森") || rawName.contains("动物森友会") || rawName.contains("animal crossing") ||
                    rawName.contains("模拟人生") || rawName.contains("sims") ||
                    rawName.contains("俄罗斯方块") || rawName.contains("tetris") || rawName.contains("泡泡龙") || rawName.contains("炸弹人") || rawName.contains("bomberman") ||
                    rawName.contains("太鼓达人") || rawName.contains("节奏天国") || rawName.contains("初音未来") || rawName.contains("project diva") || rawName.contains("脑锻炼") ||
                    rawName.contains("爱相随") || rawName.contains("love plus") ||
                    rawName.contains("烹饪妈妈") || rawName.contains("心跳回忆") || rawName.contains("大富翁") ||
                    rawName.contains("麻将") || rawName.contains("花牌") || rawName.contains("象棋") || rawName.contains("益智") ||
                    rawName.contains("模拟") || rawName.contains("音乐") || rawName.contains("节奏") ||
                    rawName.contains("休闲") ->
                GameCategory.CASUAL_SIM
            // RPG 角色扮演系列
            rawName.contains("最终幻想") || rawName.contains("final fantasy") || rawName.contains("ff") ||
                    rawName.contains("勇者斗恶龙") || rawName.contains("dragon quest") || rawName.contains("dq") ||
                    rawName.contains("异度之刃") || rawName.contains("异度神剑") || rawName.contains("xenoblade") ||
                    rawName.contains("传说") || rawName.contains("tales of") ||
                    rawName.contains("王国之心") || rawName.contains("kingdom hearts") || rawName.contains("时空之轮") || rawName.contains("chrono") ||
                    rawName.contains("英雄传说") || rawName.contains("轨迹") || rawName.contains("伊苏") || rawName.contains("ys") ||
                    rawName.contains("女神异闻录") || rawName.contains("persona") || rawName.contains("真女神转生") || rawName.contains("shin megami") ||
                    rawName.contains("重装机兵") || rawName.contains("metal max") || rawName.contains("天地创造") || rawName.contains("北欧女神") ||
                    rawName.contains("黄金太阳") || rawName.contains("golden sun") || rawName.contains("mother") || rawName.contains("龙战士") || rawName.contains("世界树") || rawName.contains("etrian") ||
                    rawName.contains("勇气默示录") || rawName.contains("bravely") || rawName.contains("仙剑") || rawName.contains("轩辕剑") ||
                    rawName.contains("暗黑") || rawName.contains("diablo") || rawName.contains("天外魔境") || rawName.contains("幻想水浒传") || rawName.contains("suikoden") || rawName.contains("圣剑传说") || rawName.contains("荒野兵器") ||
                    rawName.contains("数码宝贝") || rawName.contains("digimon") || rawName.contains("妖怪手表") || rawName.contains("youkai") || rawName.contains("yokai") ||
                    rawName.contains("rpg") || rawName.contains("角色扮演") ->
                GameCategory.RPG
            // 默认剩余游戏进入综合冒险/AVG
            else -> GameCategory.ACTION_ADV
        }
    }

    /** 从游戏原始名称推测发行商和装饰色 */
    fun inferPublisherAndColor(rawName: String): Pair<String, Int> {
        // Every key in this function is Chinese, so lowercasing changes no match here. It only
        // makes the input consistent with the rest of the file.
        val name = rawName.lowercase()
        // First match wins here too. A name containing both "马里奥" and "路易吉" gets the red of the
        // Mario branch, because that branch comes before the Luigi branch. Color.parseColor turns
        // each "#RRGGBB" literal into an opaque ARGB int, and it runs again on every call.
        return when {
            // 任天堂第一方主题
            name.contains("口袋妖怪") || name.contains("宝可梦") -> Pair("Nintendo / The Pokémon Company", Color.parseColor("#F59E0B"))
            // Pokémon keys are tested first, so a Pokémon title that also names another series
            // still gets the amber color and the joint publisher label.
            name.contains("塞尔达") -> Pair("Nintendo", Color.parseColor("#D4AF37"))
            // This branch returns Nintendo red for Mario-related names. "马车" is not among the keys
            // here, although classifyCategory treats it as a Mario keyword, so the two functions
            // can disagree on the same name.
            name.contains("马里奥") || name.contains("马力欧") || name.contains("蘑菇队长") || name.contains("瓦里奥") -> Pair("Nintendo", Color.parseColor("#E60012"))
            // Luigi gets green only when no Mario key is also present, because the Mario branch
            // above is tested first.
            name.contains("路易吉") -> Pair("Nintendo", Color.parseColor("#10B981"))
            // "卡比" is a plain substring test, so any name containing those two characters gets the
            // HAL label and the pink color.
            name.contains("卡比") -> Pair("Nintendo / HAL Laboratory", Color.parseColor("#EC4899"))
            // These series share the color #00A8E8 with the default branch. Only the publisher
            // text differs: "Nintendo" here versus "Nintendo 3DS" as the fallback.
            name.contains("动物之森") || name.contains("动物森友会") || name.contains("皮克敏") || name.contains("节奏天国") || name.contains("脑锻炼") || name.contains("大乱斗") || name.contains("星际火狐") || name.contains("新光之神话") || name.contains("银河战士") -> Pair("Nintendo", Color.parseColor("#00A8E8"))
            // Both spellings of the series name lead to the same label and color.
            name.contains("火焰纹章") || name.contains("火焰之纹章") -> Pair("Nintendo / Intelligent Systems", Color.parseColor("#2563EB"))
            // This branch is tested only after every other Nintendo key has failed, so a crossover
            // name containing an earlier key takes that branch instead.
            name.contains("异度之刃") -> Pair("Nintendo / Monolith Soft", Color.parseColor("#DC2626"))
            // 知名第三方主题
            name.contains("怪物猎人") || name.contains("逆转裁判") || name.contains("生化危机") || name.contains("街头霸王") -> Pair("CAPCOM", Color.parseColor("#D97706"))
            // All five keys share one label and one blue color. Being listed in this one branch is
            // what tells these series apart from the other publishers.
            name.contains("勇者斗恶龙") || name.contains("勇气默示录") || name.contains("最终幻想") || name.contains("王国之心") || name.contains("时空之轮") -> Pair("SQUARE ENIX", Color.parseColor("#3B82F6"))
            // These three series share the ATLUS label and color.
            name.contains("真女神转生") || name.contains("女神异闻录") || name.contains("世界树") -> Pair("ATLUS", Color.parseColor("#6366F1"))
            // Any of these five keys gives the LEVEL-5 label and color, whichever series matched.
            name.contains("妖怪手表") || name.contains("雷顿") || name.contains("幻想生活") || name.contains("纸箱战机") || name.contains("解放少女") -> Pair("LEVEL-5", Color.parseColor("#0EA5E9"))
            // Any of these three keys gives the Marvelous label and color.
            name.contains("牧场物语") || name.contains("符文工房") || name.contains("禁忌的玛古那") -> Pair("Marvelous", Color.parseColor("#22C55E"))
            // "龙珠" also routes to FIGHTING in classifyCategory. The publisher guess is made
            // separately, so a game can be shown as fighting while being labeled BANDAI NAMCO.
            name.contains("机器人大战") || name.contains("太鼓达人") || name.contains("山脊赛车") || name.contains("皇牌空战") || name.contains("龙珠") || name.contains("交叉领域") -> Pair("BANDAI NAMCO", Color.parseColor("#EF4444"))
            // The SEGA branch is reached only after every Nintendo and earlier third-party key has
            // failed.
            name.contains("索尼克") || name.contains("第七龙神") -> Pair("SEGA", Color.parseColor("#1D4ED8"))
            // These two keys share the KONAMI label and color.
            name.contains("恶魔城") || name.contains("爱相随") -> Pair("KONAMI", Color.parseColor("#9333EA"))
            // "无双" matches any name containing those two characters, so every title with it is
            // labeled KOEI TECMO.
            name.contains("死或生") || name.contains("无双") -> Pair("KOEI TECMO", Color.parseColor("#E11D48"))
            // These two keys share the Spike Chunsoft label and color.
            name.contains("极限脱出") || name.contains("为我而生") -> Pair("Spike Chunsoft", Color.parseColor("#0284C7"))
            // This is the last specific branch. Any name that reaches past it gets the default
            // label and color.
            name.contains("重装机兵") -> Pair("Kadokawa Games", Color.parseColor("#B45309"))
            // 默认
            else -> Pair("Nintendo 3DS", Color.parseColor("#00A8E8"))
        }
    }

    /**
     * 从游戏文件夹名称中拆分纯净名称（剥离版本标识）和版本变体/副标题
     */
    fun splitGameFolderName(folderName: String): Pair<String, String> {
        // The order of this list matters. The compound suffixes come before " 汉化版", so "X 黄金版 汉化版"
        // yields ("X", "黄金版 汉化版") rather than ("X 黄金版", "汉化版"). Every suffix starts with a space,
        // so it matches only when whitespace separates it from the name; "X汉化版" keeps its full
        // text as the title.
        val suffixes = listOf(
            " 英字日音版",
            " 黄金版 汉化版",
            " 专家版 汉化版",
            " 特别版 汉化版",
            " 汉化版",
            " 日文版"
        )
        // Trimming and collapsing whitespace runs lets extra or doubled spaces still match the
        // single-space suffixes. For example, "  塞尔达传说   汉化版 " becomes "塞尔达传说 汉化版", which matches
        // " 汉化版". In java.util.regex, \s covers only ASCII whitespace, so a full-width space is
        // left as it is.
        var base = folderName.trim().replace(Regex("\\s+"), " ")
        // The loop returns on the first suffix that ends the name, so at most one suffix is
        // stripped.
        for (suffix in suffixes) {
            if (base.endsWith(suffix)) {
                val corePart = base.removeSuffix(suffix).trim()
                // Only the leading space of the suffix is dropped. "黄金版 汉化版" keeps its inner space
                // as the variant text.
                val subPart = suffix.trim()
                if (corePart.isNotEmpty()) {
                    return Pair(corePart, subPart)
                }
            }
        }
        // When no suffix matches, the whole normalized name is the title and the variant is the
        // fixed text "Nintendo 3DS". For example, "精灵宝可梦 X" gives ("精灵宝可梦 X", "Nintendo 3DS").
        return Pair(base, "Nintendo 3DS")
    }
}
