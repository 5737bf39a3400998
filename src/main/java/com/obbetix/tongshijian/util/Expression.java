/*
 * Static lookup tables pair bracketed emoticon labels with drawable resource ids; there are no
 * methods, and callers index the arrays directly. The labels form two groups of 32 and 26. Each
 * group has a normal-size id array and a larger one in the same order: expressionString1[i], in[i]
 * and in3[i] describe one emoticon, as do expressionString2[i], in2[i] and in4[i].
 */
package com.obbetix.tongshijian.util;

import com.obbetix.tongshijian.ui.R;

public class Expression {

	/**
	 * The first group has 32 labels, and position i matches in[i] and in3[i]; for example, index 9
	 * "[呆]" pairs with R.drawable.dai.
	 */
	public static String[] expressionString1 = { "[啊]", "[爱你]", "[白眼]", "[鄙视]", "[不满意]", "[馋]",
			"[吃鱼]", "[崇拜]", "[大哭]", "[呆]", "[发怒]", "[感冒]", "[鼓掌]", "[哈哈]", "[海盗]", "[害羞]",
			"[好吧]", "[黑线]", "[呼呼]", "[坏笑]", "[惶恐]", "[挤眼]", "[惊恐]", "[可爱]", "[可怜]", "[酷]",
			"[困]", "[懒得理你]", "[媚眼]", "[瞥眼]", "[亲亲]", "[生病了]" };
	/**
	 * The second group has 26 labels, and position i matches in2[i] and in4[i]; for example, index
	 * 0 "[失望]" pairs with R.drawable.shiwang.
	 */
	public static String[] expressionString2 = { "[失望]", "[衰]", "[睡觉]", "[叹号]",
			"[偷笑]", "[吐]", "[吐舌头]", "[挖鼻孔]", "[哇哈哈]", "[委屈]", "[握手]", "[无聊]", "[无奈]",
			"[嘻嘻]", "[嘘]", "[咦哈]", "[阴险]", "[右哼哼]", "[晕]", "[再见]", "[怎么了]", "[爪子]",
			"[咒骂]", "[住口]", "[抓狂]", "[左哼哼]" };

	/**
	 * All 58 plain names sit in one array, sorted alphabetically instead of following the label
	 * arrays, so index i here need not match position i of in or in2: dai comes before daku here,
	 * while in lists daku first.
	 */
	public static String[] expressions = { "a", "aini", "baiyan", "bishi",
			"bumanyi", "chan", "chiyu", "chongbai", "dai", "daku", "fanu",
			"ganmao", "guzhang", "haha", "haidao", "haixiu", "haoba", "heixian",
			"huaixiao", "huangkong", "huhu", "jingkong", "jiyan", "keai",
			"kelian", "ku", "kun", "landelini", "meiyan", "pieyan", "qinqin",
			"shengbingliao", "shiwang", "shuai", "shuijiao", "tanhao",
			"touxiao", "tu", "tushetou", "wabikong", "wahaha", "weiqu",
			"woshou", "wuliao", "wunai", "xixi", "xu", "yiha", "yinxian",
			"youhengheng", "yun", "zaijian", "zenmeliao", "zhouma",
			"zhuakuang", "zhuazi", "zhukou", "zuohengheng" };

	/**
	 * Normal-size ids for the first label group: 32 entries aligned with expressionString1 and
	 * in3.
	 */
	public static Integer[] in = { R.drawable.a, R.drawable.aini,
			R.drawable.baiyan, R.drawable.bishi, R.drawable.bumanyi,
			R.drawable.chan, R.drawable.chiyu, R.drawable.chongbai,
			R.drawable.daku, R.drawable.dai, R.drawable.fanu,
			R.drawable.ganmao, R.drawable.guzhang, R.drawable.haha,
			R.drawable.haidao, R.drawable.haixiu, R.drawable.haoba,
			R.drawable.heixian, R.drawable.huhu, R.drawable.huaixiao,
			R.drawable.huangkong, R.drawable.jiyan, R.drawable.jingkong,
			R.drawable.keai, R.drawable.kelian, R.drawable.ku, R.drawable.kun,
			R.drawable.landelini, R.drawable.meiyan, R.drawable.pieyan,
			R.drawable.qinqin, R.drawable.shengbingliao };
	/**
	 * Normal-size ids for the second label group: 26 entries aligned with expressionString2 and
	 * in4.
	 */
	public static Integer[] in2 = { R.drawable.shiwang, R.drawable.shuai,
			R.drawable.shuijiao, R.drawable.tanhao, R.drawable.touxiao,
			R.drawable.tu, R.drawable.tushetou, R.drawable.wabikong,
			R.drawable.wahaha, R.drawable.weiqu, R.drawable.woshou,
			R.drawable.wuliao, R.drawable.wunai, R.drawable.xixi, R.drawable.xu, R.drawable.yiha,
			R.drawable.yinxian, R.drawable.youhengheng, R.drawable.yun,
			R.drawable.zaijian, R.drawable.zenmeliao, R.drawable.zhuazi,
			R.drawable.zhouma, R.drawable.zhukou, R.drawable.zhuakuang,
			R.drawable.zuohengheng };

	/**
	 * Larger-size ids ending in 2x, 32 entries in the same order as in, so in3[i] is the bigger
	 * image of in[i].
	 */
	public static Integer[] in3 = { R.drawable.a2x, R.drawable.aini2x,
			R.drawable.baiyan2x, R.drawable.bishi2x, R.drawable.bumanyi2x,
			R.drawable.chan2x, R.drawable.chiyu2x, R.drawable.chongbai2x,
			R.drawable.daku2x, R.drawable.dai2x, R.drawable.fanu2x,
			R.drawable.ganmao2x, R.drawable.guzhang2x, R.drawable.haha2x,
			R.drawable.haidao2x, R.drawable.haixiu2x, R.drawable.haoba2x,
			R.drawable.heixian2x, R.drawable.huhu2x, R.drawable.huaixiao2x,
			R.drawable.huangkong2x, R.drawable.jiyan2x,
			R.drawable.jingkong2x, R.drawable.keai2x, R.drawable.kelian2x,
			R.drawable.ku2x, R.drawable.kun2x, R.drawable.landelini2x,
			R.drawable.meiyan2x, R.drawable.pieyan2x, R.drawable.qinqin2x,
			R.drawable.shengbingliao2x };
	/**
	 * Larger-size counterpart of in2, 26 entries in the same order.
	 */
	public static Integer[] in4 = { R.drawable.shiwang2x, R.drawable.shuai2x,
			R.drawable.shuijiao2x, R.drawable.tanhao2x, R.drawable.touxiao2x,
			R.drawable.tu2x, R.drawable.tushetou2x, R.drawable.wabikong2x,
			R.drawable.wahaha2x, R.drawable.weiqu2x, R.drawable.woshou2x,
			R.drawable.wuliao2x, R.drawable.wunai2x, R.drawable.xixi2x, R.drawable.xu2x,
			R.drawable.yiha2x, R.drawable.yinxian2x, R.drawable.youhengheng2x,
			R.drawable.yun2x, R.drawable.zaijian2x, R.drawable.zenmeliao2x,
			R.drawable.zhuazi2x, R.drawable.zhouma2x, R.drawable.zhukou2x,
			R.drawable.zhuakuang2x, R.drawable.zuohengheng2x };
}
