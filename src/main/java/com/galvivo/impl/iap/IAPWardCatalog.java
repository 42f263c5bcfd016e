package com.galvivo.impl.iap;

import android.content.Context;

import com.galvivo.base.Resource;

/**
 * Holds only static helpers and no fields, and is package-private, so only code in this package
 * can reach the page builder.
 */
class IAPWardCatalog {

    /**
     * Appends every piece to one StringBuilder in document order, with CRLF line ends, and returns
     * the whole page. The arguments are inserted as given by string concatenation, so a null
     * argument appears on the page as the text null. The parameter order must match the order used
     * by the caller, because each position lands in a fixed element: the second in the h2, the
     * third and fourth in the inform paragraph, the fifth and sixth as the two button labels, and
     * the seventh in the notice.
     */
    private static String createHTMLSource(String headTitle, String headLine,
                                           String inform_msg1, String inform_msg2,
                                           String select_operation_name_1, String select_operation_name_2,
                                           String notice_msg) {
        StringBuilder source = new StringBuilder();
        source.append("<html lang=\"en\">\r\n");
        source.append("<head>\r\n<meta charset=\"utf-8\" />\r\n");
        // Fixes the page scale at 1.0 and disables user zoom, so the pixel breakpoints below are
        // measured against the device width and height in CSS pixels.
        source.append("<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0; user-scalable=no;\" />\r\n");
        // Stops WebKit-based views from turning digit runs in the messages into telephone links.
        source.append("<meta name=\"format-detection\" content=\"telephone=no\" />\r\n");
        // The media list is an OR: this sheet applies in landscape or at an aspect ratio of 13/9
        // or wider. The portrait sheet below uses the opposite tests, so some screens match both.
        // For example, a 4:3 screen held in landscape (ratio about 1.33, under 13/9 which is about
        // 1.44) matches both, and rules of equal specificity in the later portrait sheet then win.
        source.append("<style media=\"only screen and (orientation : landscape),(min-aspect-ratio: 13/9)\" >\r\n");
        source.append("@charset \"utf-8\";\r\n\r\n/* Example Studio Team. Author : Jane Doe 2015-06-12. Edit : Jane Doe 2015-06-12 */\r\n");
        // Sets the root font size to 62.5% of the usual 16px default, giving 1rem = 10px, so h2 at
        // 3.4rem is 34px and buttons at 3.2rem are 32px. The media blocks below only change this
        // percentage, which scales every rem size together.
        source.append("html\t{height:100%;-webkit-text-size-adjust:none;font-size:62.5%;}\r\n");
        source.append("body\t\t{height:100%;margin:0;padding:0;font-family:HelveticaNeue, sans-serif;background:#bd1e00 url('http://images.example/markup/img/2015/iap/l_bg_body.png') no-repeat 0 0;background-size:100% auto;}\r\n\r\n");
        // Top padding pushes the text below the check image drawn as the background. border-box
        // keeps that padding inside the 100% height, so the container does not grow past the
        // screen.
        source.append("#HIVEselectshop\t{width:100%;height:100%;position:relative;margin:0;padding:228px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 60px 40px;background-size:140px 159px;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n");
        // The h1 text is made fully transparent, and the logo image shows as its background
        // instead. It is placed absolutely against the relatively positioned container.
        source.append("#HIVEselectshop h1\t{width:126px;height:22px;position:absolute;top:30px;right:30px;margin:0;padding:0;color:rgba(0,0,0,0);background:url('http://images.example/markup/img/2015/iap/logo_hive.png') no-repeat right top;background-size:100% auto;}\r\n");
        source.append("#HIVEselectshop h2\t{margin:0 0 14px;padding:0 60px;font-size:3.4rem;font-weight:bold;line-height:130%;color:#fff;}\r\n");
        source.append("#HIVEselectshop .inform\t{margin:0 0 38px;padding:0 60px;font-size:2.6rem;line-height:138%;color:#ffa08e;}\r\n");
        // Absolute positioning with bottom:0 pins the notice to the bottom edge of the container,
        // whose position:relative is what makes it the reference box.
        source.append("#HIVEselectshop .notice\t{width:100%;min-height:60px;position:absolute;bottom:0;left:0;margin:0;padding:16px 60px;font-size:2.0rem;line-height:140%;color:#fe8169;background-color:#892310;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n");
        source.append("#HIVEselectshop .select_shop\t{padding:0 0 0 66px;}\r\n");
        // Clearfix: the pseudo-element clears the floated buttons so the select_shop block takes
        // their height.
        source.append("#HIVEselectshop .select_shop:after\t{content:'';display:block;overflow:hidden;clear:both;}\r\n");
        // Each landscape button takes a quarter of the row and floats left with a 20px gap.
        // Line-height equal to height centres the label vertically.
        source.append("#HIVEselectshop .select_shop a\t{width:25%;height:76px;display:block;float:left;margin-right:20px;text-align:center;text-decoration:none;font-weight:bold;font-size:3.2rem;line-height:76px;color:#bd1e00;-webkit-border-radius:20px;border-radius:20px;background-color:#fff;}\r\n\r\n");
        // Height-based bands shrink the layout for short landscape screens. Each band resets the
        // root percentage and restates the pixel sizes. Here 29.29% of 16px is about 4.69px per
        // rem, so the 3.4rem heading is about 15.9px. The bands run from at most 319px, through
        // 320–345, 346–359 and so on, up to 600–719, without gaps.
        source.append("@media (max-height:319px)\t{\r\nhtml\t{font-size:29.29%;}\r\n\r\n");
        source.append("#HIVEselectshop\t{padding:106px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 28px 18px;background-size:65px 74px;}\r\n");
        source.append("#HIVEselectshop h1\t{width:59px;height:10px;top:14px;right:14px;}\r\n");
        source.append("#HIVEselectshop h2\t{margin:0 0 6px;padding:0 28px;}\r\n");
        source.append("#HIVEselectshop .inform\t{margin:0 0 17px;padding:0 28px;}\r\n");
        source.append("#HIVEselectshop .notice\t{min-height:28px;padding:7px 28px;}\r\n");
        source.append("#HIVEselectshop .select_shop\t{padding:0 0 0 30px;}\r\n");
        // Only height, gap, line-height and radius are overridden, so the 25% width and float from
        // the base rule still apply.
        source.append("#HIVEselectshop .select_shop a\t{height:35px;margin-right:9px;line-height:35px;-webkit-border-radius:9px;border-radius:9px;}\r\n");
        // Closes this band's media block. Each block must end with its own brace, or the later
        // rules would nest inside it.
        source.append("}\r\n\r\n");
        source.append("@media (min-height:320px) and (max-height:345px)\t{\r\nhtml\t{font-size:31.25%;}\r\n\r\n");
        source.append("#HIVEselectshop\t{padding:114px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 30px 20px;background-size:70px 79px;}\r\n");
        source.append("#HIVEselectshop h1\t{width:63px;height:11px;top:15px;right:15px;}\r\n");
        source.append("#HIVEselectshop h2\t{margin:0 0 7px;padding:0 30px;}\r\n");
        source.append("#HIVEselectshop .inform\t{margin:0 0 19px;padding:0 30px;}\r\n");
        source.append("#HIVEselectshop .notice\t{min-height:30px;padding:8px 30px;}\r\n");
        source.append("#HIVEselectshop .select_shop\t{padding:0 0 0 33px;}\r\n");
        source.append("#HIVEselectshop .select_shop a\t{height:38px;margin-right:10px;line-height:38px;-webkit-border-radius:10px;border-radius:10px;}\r\n");
        source.append("}\r\n\r\n");
        source.append("@media (min-height:346px) and (max-height:359px)\t{\r\nhtml\t{font-size:33.78%;}\r\n\r\n");
        source.append("#HIVEselectshop\t{padding:123px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 32px 21px;background-size:75px 85px;}\r\n");
        source.append("#HIVEselectshop h1\t{width:68px;height:11px;top:16px;right:16px;}\r\n");
        source.append("#HIVEselectshop h2\t{margin:0 0 7px;padding:0 32px;}\r\n");
        source.append("#HIVEselectshop .inform\t{margin:0 0 20px;padding:0 32px;}\r\n");
        source.append("#HIVEselectshop .notice\t{min-height:32px;padding:8px 32px;}\r\n");
        source.append("#HIVEselectshop .select_shop\t{padding:0 0 0 35px;}\r\n");
        source.append("#HIVEselectshop .select_shop a\t{height:41px;margin-right:10px;line-height:41px;-webkit-border-radius:10px;border-radius:10px;}\r\n");
        source.append("}\r\n\r\n");
        source.append("@media (min-height:360px) and (max-height:374px)\t{\r\nhtml\t{font-size:35.15%;}\r\n\r\n");
        source.append("#HIVEselectshop\t{padding:128px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 33px 22px;background-size:78px 89px;}\r\n");
        source.append("#HIVEselectshop h1\t{width:70px;height:12px;top:16px;right:16px;}\r\n");
        source.append("#HIVEselectshop h2\t{margin:0 0 7px;padding:0 33px;}\r\n");
        source.append("#HIVEselectshop .inform\t{margin:0 0 21px;padding:0 33px;}\r\n");
        source.append("#HIVEselectshop .notice\t{min-height:33px;padding:9px 33px;}\r\n");
        source.append("#HIVEselectshop .select_shop\t{padding:0 0 0 37px;}\r\n");
        source.append("#HIVEselectshop .select_shop a\t{height:42px;margin-right:11px;line-height:42px;-webkit-border-radius:11px;border-radius:11px;}\r\n");
        source.append("}\r\n\r\n");
        source.append("@media (min-height:375px) and (max-height:383px)\t{\r\nhtml\t{font-size:36.62%;}\r\n\r\n");
        source.append("#HIVEselectshop\t{padding:133px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 35px 23px;background-size:82px 93px;}\r\n");
        source.append("#HIVEselectshop h1\t{width:73px;height:12px;top:17px;right:17px;}\r\n");
        source.append("#HIVEselectshop h2\t{margin:0 0 8px;padding:0 35px;}\r\n");
        source.append("#HIVEselectshop .inform\t{margin:0 0 22px;padding:0 35px;}\r\n");
        source.append("#HIVEselectshop .notice\t{min-height:35px;padding:9px 35px;}\r\n");
        source.append("#HIVEselectshop .select_shop\t{padding:0 0 0 38px;}\r\n");
        source.append("#HIVEselectshop .select_shop a\t{height:44px;margin-right:11px;line-height:44px;-webkit-border-radius:11px;border-radius:11px;}\r\n");
        source.append("}\r\n\r\n");
        source.append("@media (min-height:384px) and (max-height:399px)\t{\r\nhtml\t{font-size:37.5%;}\r\n\r\n");
        source.append("#HIVEselectshop\t{padding:136px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 36px 24px;background-size:84px 95px;}\r\n");
        source.append("#HIVEselectshop h1\t{width:75px;height:13px;top:18px;right:18px;}\r\n");
        source.append("#HIVEselectshop h2\t{margin:0 0 8px;padding:0 36px;}\r\n");
        source.append("#HIVEselectshop .inform\t{margin:0 0 22px;padding:0 36px;}\r\n");
        source.append("#HIVEselectshop .notice\t{min-height:36px;padding:9px 36px;}\r\n");
        source.append("#HIVEselectshop .select_shop\t{padding:0 0 0 39px;}\r\n");
        source.append("#HIVEselectshop .select_shop a\t{height:45px;margin-right:12px;line-height:45px;-webkit-border-radius:12px;border-radius:12px;}\r\n");
        source.append("}\r\n\r\n");
        // Worked case: a landscape view 420px tall falls in this band, so 39.06% of 16px gives
        // 6.25px per rem, and the heading is 3.4 × 6.25 = 21.25px, with 47px buttons.
        source.append("@media (min-height:400px) and (max-height:479px)\t{\r\nhtml\t{font-size:39.06%;}\r\n\r\n");
        source.append("#HIVEselectshop\t{padding:142px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 37px 25px;background-size:87px 99px;}\r\n");
        source.append("#HIVEselectshop h1\t{width:78px;height:13px;top:18px;right:18px;}\r\n");
        source.append("#HIVEselectshop h2\t{margin:0 0 8px;padding:0 37px;}\r\n");
        source.append("#HIVEselectshop .inform\t{margin:0 0 23px;padding:0 37px;}\r\n");
        source.append("#HIVEselectshop .notice\t{min-height:37px;padding:10px 37px;}\r\n");
        source.append("#HIVEselectshop .select_shop\t{padding:0 0 0 41px;}\r\n");
        source.append("#HIVEselectshop .select_shop a\t{height:47px;margin-right:12px;line-height:47px;-webkit-border-radius:12px;border-radius:12px;}\r\n");
        source.append("}\r\n\r\n");
        source.append("@media (min-height:480px) and (max-height:599px)\t{\r\nhtml\t{font-size:46.87%;}\r\n\r\n");
        source.append("#HIVEselectshop\t{padding:171px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 45px 30px;background-size:105px 119px;}\r\n");
        source.append("#HIVEselectshop h1\t{width:94px;height:16px;top:22px;right:22px;}\r\n");
        source.append("#HIVEselectshop h2\t{margin:0 0 10px;padding:0 45px;}\r\n");
        source.append("#HIVEselectshop .inform\t{margin:0 0 28px;padding:0 45px;}\r\n");
        source.append("#HIVEselectshop .notice\t{min-height:45px;padding:12px 45px;}\r\n");
        source.append("#HIVEselectshop .select_shop\t{padding:0 0 0 49px;}\r\n");
        source.append("#HIVEselectshop .select_shop a\t{height:57px;margin-right:15px;line-height:57px;-webkit-border-radius:15px;border-radius:15px;}\r\n");
        source.append("}\r\n\r\n");
        // This is the tallest band. A landscape view over 719px tall matches no block and keeps
        // the base rules, with 62.5% (10px per rem) and 76px buttons.
        source.append("@media (min-height:600px) and (max-height:719px)\t{\r\nhtml\t{font-size:58.59%;}\r\n\r\n");
        source.append("#HIVEselectshop\t{padding:213px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 56px 37px;background-size:131px 149px;}\r\n");
        source.append("#HIVEselectshop h1\t{width:118px;height:20px;top:28px;right:28px;}\r\n");
        source.append("#HIVEselectshop h2\t{margin:0 0 13px;padding:0 56px;}\r\n");
        source.append("#HIVEselectshop .inform\t{margin:0 0 35px;padding:0 56px;}\r\n");
        source.append("#HIVEselectshop .notice\t{min-height:56px;padding:15px 56px;}\r\n");
        source.append("#HIVEselectshop .select_shop\t{padding:0 0 0 61px;}\r\n");
        source.append("#HIVEselectshop .select_shop a\t{height:71px;margin-right:18px;line-height:71px;-webkit-border-radius:18px;border-radius:18px;}\r\n");
        // Closes the last height band and then the landscape stylesheet. Both closings are needed
        // before the next style element opens.
        source.append("}\r\n</style>\r\n");
        // The portrait sheet applies in portrait or at an aspect ratio of 13/9 or narrower. Its
        // bands below are keyed on width instead of height.
        source.append("<style media=\"only screen and (orientation : portrait),(max-aspect-ratio: 13/9)\" >\r\n");
        source.append("@charset \"utf-8\";\r\n\r\n/* Example Studio Team. Author : Jane Doe 2015-06-12. Edit : Jane Doe 2015-06-12 */\r\n");
        source.append("html\t{height:100%;-webkit-text-size-adjust:none;font-size:62.5%;}\r\n");
        source.append("body\t\t{height:100%;margin:0;padding:0;font-family:HelveticaNeue, sans-serif;background:#bd1e00 url('http://images.example/markup/img/2015/iap/p_bg_body.png') no-repeat 0 0;background-size:100% auto;}\r\n\r\n");
        // The portrait layout uses a larger check image and deeper top padding (344px) than the
        // landscape one, so the text sits lower on a tall screen.
        source.append("#HIVEselectshop\t{width:100%;height:100%;position:relative;margin:0;padding:344px 0 0;background:url('http://images.example/markup/img/2015/iap/p_bg_check.png') no-repeat 70px 66px;background-size:194px 219px;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n");
        source.append("#HIVEselectshop h1\t{width:126px;height:22px;position:absolute;top:30px;right:30px;margin:0;padding:0;color:rgba(0,0,0,0);background:url('http://images.example/markup/img/2015/iap/logo_hive.png') no-repeat right top;background-size:100% auto;}\r\n");
        source.append("#HIVEselectshop h2\t{margin:0 0 16px;padding:0 58px;font-size:3.4rem;font-weight:bold;line-height:130%;color:#fff;}\r\n");
        source.append("#HIVEselectshop .inform\t{margin:0 0 78px;padding:0 58px;font-size:2.6rem;line-height:138%;color:#ffa08e;}\r\n");
        source.append("#HIVEselectshop .notice\t{width:100%;min-height:60px;position:absolute;bottom:0;left:0;margin:0;padding:16px 40px;font-size:2.0rem;line-height:140%;color:#fe8169;background-color:#892310;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n");
        // Horizontal padding replaces the landscape left-only padding, so the pair of buttons is
        // centred between equal side margins.
        source.append("#HIVEselectshop .select_shop\t{padding:0 70px;}\r\n");
        source.append("#HIVEselectshop .select_shop:after\t{content:'';display:block;overflow:hidden;clear:both;}\r\n");
        // Each portrait button is 48% wide and carries no float of its own. The two nth-child
        // rules below float them to opposite sides, leaving a 4% gap between them.
        source.append("#HIVEselectshop .select_shop a\t{width:48%;height:76px;display:block;text-align:center;text-decoration:none;font-weight:bold;font-size:3.2rem;line-height:76px;color:#bd1e00;-webkit-border-radius:20px;border-radius:20px;background-color:#fff;}\r\n");
        // nth-child counts element children of select_shop, and the two anchors are its only
        // children, so the first anchor goes left and the second goes right.
        source.append("#HIVEselectshop .select_shop a:nth-child(1)\t{float:left;}\r\n");
        source.append("#HIVEselectshop .select_shop a:nth-child(2)\t{float:right;}\r\n\r\n");
        // Width bands for narrow portrait screens, from at most 359px up to 600–639px. For
        // example, a 360px-wide view falls in the next band: 35.16% of 16px is about 5.63px per
        // rem, so the heading is about 19.1px.
        source.append("@media (max-width:359px) {\r\nhtml\t{font-size:31.25%;}\r\n\r\n");
        source.append("#HIVEselectshop\t{padding:172px 0 0;background:url('http://images.example/markup/img/2015/iap/p_bg_check.png') no-repeat 35px 33px;background-size:97px 109px;}\r\n");
        source.append("#HIVEselectshop h1\t{width:63px;height:11px;top:15px;right:15px;}\r\n");
        source.append("#HIVEselectshop h2\t{margin:0 0 8px;padding:0 29px;}\r\n");
        source.append("#HIVEselectshop .inform\t{margin:0 0 39px;padding:0 29px;}\r\n");
        source.append("#HIVEselectshop .notice\t{min-height:30px;padding:8px 20px;}\r\n");
        source.append("#HIVEselectshop .select_shop\t{padding:0 35px;}\r\n");
        // The width is not restated, so the 48% width and the left/right floats from the base
        // rules still apply at every band.
        source.append("#HIVEselectshop .select_shop a\t{height:38px;line-height:38px;-webkit-border-radius:10px;border-radius:10px;}\r\n");
        source.append("}\r\n\r\n");
        source.append("@media (min-width:360px) and (max-width:413px)    {\r\nhtml\t{font-size:35.16%;}\r\n\r\n");
        source.append("#HIVEselectshop\t{padding:193px 0 0;background:url('http://images.example/markup/img/2015/iap/p_bg_check.png') no-repeat 39px 37px;background-size:109px 123px;}\r\n");
        source.append("#HIVEselectshop h1\t{width:70px;height:12px;top:16px;right:16px;}\r\n");
        source.append("#HIVEselectshop h2\t{margin:0 0 9px;padding:0 32px;}\r\n");
        source.append("#HIVEselectshop .inform\t{margin:0 0 43px;padding:0 32px;}\r\n");
        source.append("#HIVEselectshop .notice\t{min-height:33px;padding:9px 22px;}\r\n");
        source.append("#HIVEselectshop .select_shop\t{padding:0 39px;}\r\n");
        source.append("#HIVEselectshop .select_shop a\t{height:42px;line-height:42px;-webkit-border-radius:11px;border-radius:11px;}\r\n");
        source.append("}\r\n\r\n");
        source.append("@media (min-width:414px) and (max-width:479px)    {\r\nhtml\t{font-size:40.43%;}\r\n\r\n");
        source.append("#HIVEselectshop\t{padding:222px 0 0;background:url('http://images.example/markup/img/2015/iap/p_bg_check.png') no-repeat 45px 42px;background-size:125px 141px;}\r\n");
        source.append("#HIVEselectshop h1\t{width:81px;height:14px;top:19px;right:19px;}\r\n");
        source.append("#HIVEselectshop h2\t{margin:0 0 10px;padding:0 37px;}\r\n");
        source.append("#HIVEselectshop .inform\t{margin:0 0 50px;padding:0 37px;}\r\n");
        source.append("#HIVEselectshop .notice\t{min-height:38px;padding:10px 25px;}\r\n");
        source.append("#HIVEselectshop .select_shop\t{padding:0 45px;}\r\n");
        source.append("#HIVEselectshop .select_shop a\t{height:49px;line-height:49px;-webkit-border-radius:12px;border-radius:12px;}\r\n");
        source.append("}\r\n\r\n");
        source.append("@media (min-width:480px) and (max-width:599px)    {\r\nhtml\t{font-size:46.88%;}\r\n\r\n");
        source.append("#HIVEselectshop\t{padding:258px 0 0;background:url('http://images.example/markup/img/2015/iap/p_bg_check.png') no-repeat 52px 49px;background-size:145px 164px;}\r\n");
        source.append("#HIVEselectshop h1\t{width:94px;height:16px;top:22px;right:22px;}\r\n");
        source.append("#HIVEselectshop h2\t{margin:0 0 12px;padding:0 43px;}\r\n");
        source.append("#HIVEselectshop .inform\t{margin:0 0 58px;padding:0 43px;}\r\n");
        source.append("#HIVEselectshop .notice\t{min-height:45px;padding:12px 30px;}\r\n");
        source.append("#HIVEselectshop .select_shop\t{padding:0 52px;}\r\n");
        source.append("#HIVEselectshop .select_shop a\t{height:57px;line-height:57px;-webkit-border-radius:15px;border-radius:15px;}\r\n");
        source.append("}\r\n\r\n");
        // This is the widest band. A portrait view wider than 639px matches no block and falls
        // back to the base sizes, with 10px per rem and 76px buttons.
        source.append("@media (min-width:600px) and (max-width:639px)    {\r\nhtml\t{font-size:58.59%;}\r\n\r\n");
        source.append("#HIVEselectshop\t{padding:322px 0 0;background:url('http://images.example/markup/img/2015/iap/p_bg_check.png') no-repeat 65px 61px;background-size:181px 205px;}\r\n");
        source.append("#HIVEselectshop h1\t{width:118px;height:20px;top:28px;right:28px;}\r\n");
        source.append("#HIVEselectshop h2\t{margin:0 0 15px;padding:0 54px;}\r\n");
        source.append("#HIVEselectshop .inform\t{margin:0 0 73px;padding:0 54px;}\r\n");
        source.append("#HIVEselectshop .notice\t{min-height:56px;padding:15px 37px;}\r\n");
        source.append("#HIVEselectshop .select_shop\t{padding:0 65px;}\r\n");
        source.append("#HIVEselectshop .select_shop a\t{height:71px;line-height:71px;-webkit-border-radius:18px;border-radius:18px;}\r\n");
        // Closes the last width band and the portrait stylesheet.
        source.append("}\r\n</style>\r\n");
        // The title element holds fixed text and then ends the head.
        source.append("<title> HIVE </title>\r\n</head>\r\n\r\n");

        // The id and class names here must match the selectors in both stylesheets, or the page
        // renders unstyled.
        source.append("<body>\r\n<div id=\"HIVEselectshop\">\r\n");
        source.append("\t<h1>HIVE</h1>\r\n");
        source.append("\t<h2>" + headLine + "</h2>\r\n");
        // The two information lines share one paragraph and are joined by a single space, so they
        // wrap as one block of text.
        source.append("\t<p class=\"inform\">" + inform_msg1 + " " + inform_msg2 + "</p>\r\n");
        // The result value in each href is fixed by position: the first button always yields
        // result=lebi. Only the labels come from the arguments, so swapping the fifth and sixth
        // arguments would swap the labels but not the results they send.
        source.append("\t<div class=\"select_shop\">\r\n\t\t<a href=\"c2s://marketSelectResult?result=lebi\">" + select_operation_name_1 + "</a>\r\n\t\t<a href=\"c2s://marketSelectResult?result=google\">" + select_operation_name_2 + "</a>\r\n\t</div>\r\n");
        // Closes the container, body and document. No line break follows the closing html tag.
        source.append("\t<p class=\"notice\">" + notice_msg + "</p>\r\n</div>\r\n</body>\r\n</html>");
        return source.toString();
    }

    /**
     * Gathers each localized string by resource name and returns the page built from them, so the
     * page text follows the device language through the app's resources. It needs a valid Context
     * for the lookups.
     */
    protected static String getShowPaymentLocalHTMLSource(Context context) {
        // The title string is fetched and passed on like the others. The page text itself comes
        // from the remaining six strings.
        String headTitle = Resource.getString(context, "hive_iap_market_selection_title");
        String headLine = Resource.getString(context, "hive_iap_market_selection_body_line1");
        String inform_msg1 = Resource.getString(context, "hive_iap_market_selection_body_line2");
        String inform_msg2 = Resource.getString(context, "hive_iap_market_selection_body_line3");
        // This label becomes the first button, so it must stay paired with the first label
        // position in createHTMLSource, which sends result=lebi.
        String select_operation_name_1 = Resource.getString(context, "hive_iap_market_selection_lebi");
        String select_operation_name_2 = Resource.getString(context, "hive_iap_market_selection_googleplay");
        String notice_msg = Resource.getString(context, "hive_iap_market_selection_warning_msg");
        // The arguments are positional and all Strings, so a reordering here would compile
        // silently but place text in the wrong elements.
        return createHTMLSource(headTitle, headLine, inform_msg1, inform_msg2, select_operation_name_1,
                select_operation_name_2, notice_msg);
    }
}
