package com.galvivo.iapv4;

import android.content.Context;

import com.galvivo.ui.Resource;

/**
 * Holds only static methods and declares no fields, so it is used without an instance and keeps
 * nothing from one call to the next. Being package-private, it is reachable only from code in
 * com.galvivo.iapv4.
 */
class IapWardCatalog {

    /**
     * Performs one key lookup for each piece of visible text, then leaves all layout to
     * createHTMLSource. Each looked-up value is concatenated into the markup exactly as returned.
     * A translation therefore has to be valid HTML text: a literal <, & or tag in it is parsed as
     * markup rather than shown. If a lookup ever yielded null, Java string concatenation would put
     * the four letters null on the page instead of throwing.
     */
    protected static String getShowPaymentLocalHTMLSource(Context context){

        // Keys are plain strings rather than compile-time resource ids, so the compiler does not
        // catch a misspelled key, and what comes back then depends on Resource. This value fills
        // the notice bar, the last element of the page. CSS pins that bar with position absolute
        // and bottom 0 inside the relatively positioned, full-height container, so it sits at the
        // bottom of the viewport. It has a min-height rather than a fixed height, so a long
        // message makes it grow upward. The value is fetched first but passed last, so it must
        // stay the seventh argument below.
        String prs_iap_market_selection_warning_msg = Resource.INSTANCE.getString("hive_iap_market_selection_warning_msg");

        // Goes into the title parameter. The page's own title element and its h1 are fixed text.
        // The h1 text is painted with the fully transparent colour rgba(0,0,0,0), so only the logo
        // background image behind it is visible.
        String prs_iap_market_selection_title = Resource.INSTANCE.getString("hive_iap_market_selection_title");
        // Fills the bold white h2 heading, sized 3.4rem. The base root font size is 62.5% of the
        // usual 16px browser default, which is 10px, so the heading is 34px before any breakpoint
        // scales it down.
        String prs_iap_market_selection_body_line1 = Resource.INSTANCE.getString("hive_iap_market_selection_body_line1");
        // First half of the .inform paragraph under the heading. The template joins it to the
        // third body string with a single space, so the two read as one paragraph. A trailing
        // space in this translation would double that gap.
        String prs_iap_market_selection_body_line2 = Resource.INSTANCE.getString("hive_iap_market_selection_body_line2");
        // Second half of the same .inform paragraph. It gets no element of its own, so CSS cannot
        // style, wrap or hide it separately from the second body string.
        String prs_iap_market_selection_body_line3 = Resource.INSTANCE.getString("hive_iap_market_selection_body_line3");

        // Label for the first button, the link whose URL ends in result=lebi. In landscape, each
        // button is 25% wide with a right margin, floated left after a left padding on
        // .select_shop, so the two sit side by side from the left edge. The .select_shop:after
        // rule clears the floats, which gives the container a real height; without it, the
        // container would collapse to zero height.
        String prs_iap_market_selection_lebi = Resource.INSTANCE.getString("hive_iap_market_selection_lebi");
        // Label for the second button, the link whose URL ends in result=google. In portrait, both
        // buttons are 48% wide. The first floats left and this one floats right, chosen by
        // nth-child position, leaving roughly a 4% gap between them. Inserting any element before
        // the links inside .select_shop would change which nth-child rule each link gets.
        String prs_iap_market_selection_googleplay = Resource.INSTANCE.getString("hive_iap_market_selection_googleplay");


        // The seven arguments are all Strings and are matched purely by position. Swapping two of
        // them still compiles and silently moves text into the wrong element, for example the
        // warning into a button label. Keep this order in step with the createHTMLSource parameter
        // list.
        return createHTMLSource(prs_iap_market_selection_title,
                prs_iap_market_selection_body_line1,
                prs_iap_market_selection_body_line2,
                prs_iap_market_selection_body_line3,
                prs_iap_market_selection_lebi,
                prs_iap_market_selection_googleplay,
                prs_iap_market_selection_warning_msg);
    }

    // The title argument is not placed in the page; body_line1 is shown as the heading.
    private static String createHTMLSource(final String title,final String body_line1,final String body_line2, final String body_line3, final String lebi_shop ,final String google_shop, final String warnning_msg) {
        // There are two style blocks. The first applies to a landscape screen or any viewport at
        // least 13:9; the second applies to portrait or at most 13:9. At exactly 13:9 both match,
        // and the later portrait rules win where specificity is equal. Each breakpoint rescales
        // every size by its lower bound divided by 640. For example, a landscape height of 480–599
        // gives a factor of 0.75, so the root font becomes 46.87% and the top padding goes from
        // 228 to 171. Landscape heights of 720 and above, and portrait widths of 640 and above,
        // match no breakpoint and keep the unscaled values.
        return "<html lang=\"en\">\r\n" +
                "<head>\r\n" +
                "<meta charset=\"utf-8\" />\r\n" +
                "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0; user-scalable=no;\" />\r\n" +

                "<meta name=\"format-detection\" content=\"telephone=no\" />\r\n" +
                "<style media=\"only screen and (orientation : landscape),(min-aspect-ratio: 13/9)\" >\r\n" +
                "@charset \"utf-8\";\r\n" +
                "\r\n" +
                "/* Com2us HIVE Team. Author : Kim Jaewon 2015-06-12. Edit : Kim Jaewon 2015-06-12 */\r\n" +
                "html\t{height:100%;-webkit-text-size-adjust:none;font-size:62.5%;}\r\n" +
                "body\t\t{height:100%;margin:0;padding:0;font-family:HelveticaNeue, sans-serif;background:#bd1e00 url('http://image-cdn.example/markup/img/2015/iap/l_bg_body.png') no-repeat 0 0;background-size:100% auto;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{width:100%;height:100%;position:relative;margin:0;padding:228px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 60px 40px;background-size:140px 159px;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n" +
                "#HIVEselectshop h1\t{width:126px;height:22px;position:absolute;top:30px;right:30px;margin:0;padding:0;color:rgba(0,0,0,0);background:url('http://image-cdn.example/markup/img/2015/iap/logo_hive.png') no-repeat right top;background-size:100% auto;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 14px;padding:0 60px;font-size:3.4rem;font-weight:bold;line-height:130%;color:#fff;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 38px;padding:0 60px;font-size:2.6rem;line-height:138%;color:#ffa08e;}\r\n" +
                "#HIVEselectshop .notice\t{width:100%;min-height:60px;position:absolute;bottom:0;left:0;margin:0;padding:16px 60px;font-size:2.0rem;line-height:140%;color:#fe8169;background-color:#892310;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 66px;}\r\n" +
                "#HIVEselectshop .select_shop:after\t{content:'';display:block;overflow:hidden;clear:both;}\r\n" +
                "#HIVEselectshop .select_shop a\t{width:25%;height:76px;display:block;float:left;margin-right:20px;text-align:center;text-decoration:none;font-weight:bold;font-size:3.2rem;line-height:76px;color:#bd1e00;-webkit-border-radius:20px;border-radius:20px;background-color:#fff;}\r\n" +
                "\r\n" +
                "@media (max-height:319px)\t{\r\n" +
                "html\t{font-size:29.29%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:106px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 28px 18px;background-size:65px 74px;}\r\n" +
                "#HIVEselectshop h1\t{width:59px;height:10px;top:14px;right:14px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 6px;padding:0 28px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 17px;padding:0 28px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:28px;padding:7px 28px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 30px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:35px;margin-right:9px;line-height:35px;-webkit-border-radius:9px;border-radius:9px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-height:320px) and (max-height:345px)\t{\r\n" +
                "html\t{font-size:31.25%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:114px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 30px 20px;background-size:70px 79px;}\r\n" +
                "#HIVEselectshop h1\t{width:63px;height:11px;top:15px;right:15px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 7px;padding:0 30px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 19px;padding:0 30px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:30px;padding:8px 30px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 33px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:38px;margin-right:10px;line-height:38px;-webkit-border-radius:10px;border-radius:10px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-height:346px) and (max-height:359px)\t{\r\n" +
                "html\t{font-size:33.78%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:123px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 32px 21px;background-size:75px 85px;}\r\n" +
                "#HIVEselectshop h1\t{width:68px;height:11px;top:16px;right:16px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 7px;padding:0 32px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 20px;padding:0 32px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:32px;padding:8px 32px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 35px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:41px;margin-right:10px;line-height:41px;-webkit-border-radius:10px;border-radius:10px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-height:360px) and (max-height:374px)\t{\r\n" +
                "html\t{font-size:35.15%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:128px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 33px 22px;background-size:78px 89px;}\r\n" +
                "#HIVEselectshop h1\t{width:70px;height:12px;top:16px;right:16px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 7px;padding:0 33px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 21px;padding:0 33px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:33px;padding:9px 33px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 37px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:42px;margin-right:11px;line-height:42px;-webkit-border-radius:11px;border-radius:11px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-height:375px) and (max-height:383px)\t{\r\n" +
                "html\t{font-size:36.62%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:133px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 35px 23px;background-size:82px 93px;}\r\n" +
                "#HIVEselectshop h1\t{width:73px;height:12px;top:17px;right:17px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 8px;padding:0 35px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 22px;padding:0 35px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:35px;padding:9px 35px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 38px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:44px;margin-right:11px;line-height:44px;-webkit-border-radius:11px;border-radius:11px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-height:384px) and (max-height:399px)\t{\r\n" +
                "html\t{font-size:37.5%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:136px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 36px 24px;background-size:84px 95px;}\r\n" +
                "#HIVEselectshop h1\t{width:75px;height:13px;top:18px;right:18px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 8px;padding:0 36px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 22px;padding:0 36px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:36px;padding:9px 36px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 39px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:45px;margin-right:12px;line-height:45px;-webkit-border-radius:12px;border-radius:12px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-height:400px) and (max-height:479px)\t{\r\n" +
                "html\t{font-size:39.06%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:142px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 37px 25px;background-size:87px 99px;}\r\n" +
                "#HIVEselectshop h1\t{width:78px;height:13px;top:18px;right:18px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 8px;padding:0 37px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 23px;padding:0 37px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:37px;padding:10px 37px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 41px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:47px;margin-right:12px;line-height:47px;-webkit-border-radius:12px;border-radius:12px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-height:480px) and (max-height:599px)\t{\r\n" +
                "html\t{font-size:46.87%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:171px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 45px 30px;background-size:105px 119px;}\r\n" +
                "#HIVEselectshop h1\t{width:94px;height:16px;top:22px;right:22px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 10px;padding:0 45px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 28px;padding:0 45px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:45px;padding:12px 45px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 49px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:57px;margin-right:15px;line-height:57px;-webkit-border-radius:15px;border-radius:15px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-height:600px) and (max-height:719px)\t{\r\n" +
                "html\t{font-size:58.59%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:213px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 56px 37px;background-size:131px 149px;}\r\n" +
                "#HIVEselectshop h1\t{width:118px;height:20px;top:28px;right:28px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 13px;padding:0 56px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 35px;padding:0 56px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:56px;padding:15px 56px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 61px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:71px;margin-right:18px;line-height:71px;-webkit-border-radius:18px;border-radius:18px;}\r\n" +
                "}\r\n" +
                "</style>\r\n" +
                "<style media=\"only screen and (orientation : portrait),(max-aspect-ratio: 13/9)\" >\r\n" +
                "@charset \"utf-8\";\r\n" +
                "\r\n" +
                "/* Com2us HIVE Team. Author : Kim Jaewon 2015-06-12. Edit : Kim Jaewon 2015-06-12 */\r\n" +
                "html\t{height:100%;-webkit-text-size-adjust:none;font-size:62.5%;}\r\n" +
                "body\t\t{height:100%;margin:0;padding:0;font-family:HelveticaNeue, sans-serif;background:#bd1e00 url('http://image-cdn.example/markup/img/2015/iap/p_bg_body.png') no-repeat 0 0;background-size:100% auto;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{width:100%;height:100%;position:relative;margin:0;padding:344px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 70px 66px;background-size:194px 219px;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n" +
                "#HIVEselectshop h1\t{width:126px;height:22px;position:absolute;top:30px;right:30px;margin:0;padding:0;color:rgba(0,0,0,0);background:url('http://image-cdn.example/markup/img/2015/iap/logo_hive.png') no-repeat right top;background-size:100% auto;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 16px;padding:0 58px;font-size:3.4rem;font-weight:bold;line-height:130%;color:#fff;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 78px;padding:0 58px;font-size:2.6rem;line-height:138%;color:#ffa08e;}\r\n" +
                "#HIVEselectshop .notice\t{width:100%;min-height:60px;position:absolute;bottom:0;left:0;margin:0;padding:16px 40px;font-size:2.0rem;line-height:140%;color:#fe8169;background-color:#892310;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 70px;}\r\n" +
                "#HIVEselectshop .select_shop:after\t{content:'';display:block;overflow:hidden;clear:both;}\r\n" +
                "#HIVEselectshop .select_shop a\t{width:48%;height:76px;display:block;text-align:center;text-decoration:none;font-weight:bold;font-size:3.2rem;line-height:76px;color:#bd1e00;-webkit-border-radius:20px;border-radius:20px;background-color:#fff;}\r\n" +
                "#HIVEselectshop .select_shop a:nth-child(1)\t{float:left;}\r\n" +
                "#HIVEselectshop .select_shop a:nth-child(2)\t{float:right;}\r\n" +
                "\r\n" +
                "@media (max-width:359px) {\r\n" +
                "html\t{font-size:31.25%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:172px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 35px 33px;background-size:97px 109px;}\r\n" +
                "#HIVEselectshop h1\t{width:63px;height:11px;top:15px;right:15px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 8px;padding:0 29px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 39px;padding:0 29px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:30px;padding:8px 20px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 35px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:38px;line-height:38px;-webkit-border-radius:10px;border-radius:10px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-width:360px) and (max-width:413px)    {\r\n" +
                "html\t{font-size:35.16%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:193px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 39px 37px;background-size:109px 123px;}\r\n" +
                "#HIVEselectshop h1\t{width:70px;height:12px;top:16px;right:16px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 9px;padding:0 32px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 43px;padding:0 32px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:33px;padding:9px 22px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 39px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:42px;line-height:42px;-webkit-border-radius:11px;border-radius:11px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-width:414px) and (max-width:479px)    {\r\n" +
                "html\t{font-size:40.43%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:222px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 45px 42px;background-size:125px 141px;}\r\n" +
                "#HIVEselectshop h1\t{width:81px;height:14px;top:19px;right:19px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 10px;padding:0 37px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 50px;padding:0 37px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:38px;padding:10px 25px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 45px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:49px;line-height:49px;-webkit-border-radius:12px;border-radius:12px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-width:480px) and (max-width:599px)    {\r\n" +
                "html\t{font-size:46.88%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:258px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 52px 49px;background-size:145px 164px;}\r\n" +
                "#HIVEselectshop h1\t{width:94px;height:16px;top:22px;right:22px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 12px;padding:0 43px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 58px;padding:0 43px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:45px;padding:12px 30px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 52px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:57px;line-height:57px;-webkit-border-radius:15px;border-radius:15px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-width:600px) and (max-width:639px)    {\r\n" +
                "html\t{font-size:58.59%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:322px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 65px 61px;background-size:181px 205px;}\r\n" +
                "#HIVEselectshop h1\t{width:118px;height:20px;top:28px;right:28px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 15px;padding:0 54px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 73px;padding:0 54px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:56px;padding:15px 37px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 65px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:71px;line-height:71px;-webkit-border-radius:18px;border-radius:18px;}\r\n" +
                "}\r\n" +
                "</style>\r\n"+
                "<title> HIVE </title>\r\n" +
                "</head>\r\n" +
                "\r\n" +
                "<body>\r\n" +
                "<div id=\"HIVEselectshop\">\r\n" +
                "\t<h1>HIVE</h1>\r\n" +
                "\t<h2>"+body_line1+"</h2>\r\n" +
                "\t<p class=\"inform\">"+body_line2+" "+body_line3+"</p>\r\n" +
                "\t<div class=\"select_shop\">\r\n" +
                "\t\t<a href=\"c2s://marketSelectResult?result=lebi\">"+lebi_shop+"</a>\r\n" +
                "\t\t<a href=\"c2s://marketSelectResult?result=google\">"+google_shop+"</a>\r\n" +
                "\t</div>\r\n" +
                "\t<p class=\"notice\">"+warnning_msg+"</p>\r\n" +
                "</div>\r\n" +

                "</body>\r\n" +
                "</html>";
    }

}
