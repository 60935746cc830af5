package com.smart.tools;

public final class R {
    public static final class anim {
        public static int btn_fade_in=0x7f040007;
        public static int btn_fade_out=0x7f040008;
        public static int hide_webview=0x7f040009;
        public static int no_anim=0x7f04000a;
        public static int show_webview=0x7f04000b;
    }
    public static final class attr {
        /**  
        The number of pixels the sliding panel should collapse by default. 
    
         <p>May be a dimension value, which is a floating point number appended with a unit such as <code>"14.5sp"</code>.
Available units are: px (pixels), dp (density-independent pixels), sp (scaled pixels based on preferred font size),
in (inches), mm (millimeters).</p>
<p>This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
theme attribute (in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
containing a value of this type.</p>
         */
        public static int collapsedHeight=0x7f010000;
        /**  
        The ID of the child that can be dragged around. 
    
         <p>Must be a reference to another resource, in the form "<code>@<i>package</i>:id/<i>id_name</i></code>" or
a plain resource id like "<code>@id/<i>id_name</i></code>". The {@code <String>} substitution should
be replaced with the name of the property being used.</p>
         */
        public static int dragView=0x7f010004;
        /**  
        The color used to fill in the surrounding background when the sliding
 panel is in an intermediate position. The alpha component of the
 color will be ignored, and instead be automatically determined
 using the current position, that is, the alpha component of the
 color is considered to be 255 when the panel is fully collapsed
 and 0 when fully expanded. 
    
         <p>May be a color value, in the form of "<code>#<i>rgb</i></code>",
"<code>#<i>argb</i></code>",
"<code>#<i>rrggbb</i></code>", or
"<code>#<i>aarrggbb</i></code>".</p>
<p>This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
theme attribute (in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
containing a value of this type.</p>
         */
        public static int fadeColor=0x7f010002;
        /**  
        The minimum velocity for the SlidingUpPanel to collapse/expand. 
    
                                Panel expand after Hover.
                                Panel collapse after click OutSide Panel or after push Baack Button 
    
         <p>May be a floating point value, such as "<code>1.2</code>".</p>
         */
        public static int flingVelocity=0x7f010003;
        /**  
        The size of the shadow to display above the sliding panel. 
    
         <p>May be a dimension value, which is a floating point number appended with a unit such as <code>"14.5sp"</code>.
Available units are: px (pixels), dp (density-independent pixels), sp (scaled pixels based on preferred font size),
in (inches), mm (millimeters).</p>
<p>This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
theme attribute (in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
containing a value of this type.</p>
         */
        public static int shadowHeight=0x7f010001;
    }
    public static final class color {
        public static int webview_btn_bg=0x7f0a0003;
        public static int webview_footer=0x7f0a0001;
        public static int webview_header=0x7f0a0000;
        public static int webview_text=0x7f0a0002;
    }
    public static final class dimen {
        public static int webview_footer_large=0x7f060003;
        public static int webview_footer_small=0x7f060002;
    }
    public static final class drawable {
        public static int above_shadow=0x7f020057;
        public static int ic_back=0x7f020089;
        public static int ic_close=0x7f02008d;
        public static int ic_forward=0x7f020091;
        public static int ic_launcher=0x7f020093;
        public static int web_button_bg=0x7f0200c4;
    }
    public static final class id {
        public static int btn_back=0x7f0b00c2;
        public static int btn_close=0x7f0b00c5;
        public static int btn_forward=0x7f0b00c3;
        public static int dragable_icon=0x7f0b00c1;
        public static int favicon=0x7f0b00bf;
        public static int webview=0x7f0b00bd;
        public static int webview_footer=0x7f0b00be;
        public static int webview_footer_title=0x7f0b00c0;
        public static int webview_title=0x7f0b00c4;
        public static int wrapper=0x7f0b00c6;
    }
    public static final class layout {
        public static int webview=0x7f03004a;
        public static int webview_footer=0x7f03004b;
        public static int webview_header=0x7f03004c;
        public static int webview_wrapper=0x7f03004d;
    }
    public static final class string {
        public static int all_right=0x7f08005c;
        public static int app_name=0x7f08005b;
        public static int cert_downloading_error=0x7f080059;
        public static int cert_loading_error=0x7f080058;
        public static int cert_progress_dialog_message=0x7f080057;
        public static int screen_type=0x7f08005a;
        public static int webview_loading=0x7f08005d;
    }
    public static final class style {
        public static int DialogNoAnimation=0x7f090004;
        public static int WebviewDialog=0x7f090003;
    }
    public static final class styleable {
        /**  Attributes that can be used with a SlidingUpPanelLayout.
        <p>Includes the following attributes:</p>
    <table>
      <colgroup align="left" />
      <colgroup align="left" />
      <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
      
      <tr><td><code>{@link #SlidingUpPanelLayout_collapsedHeight collapsedHeight}</code></td><td></td><td> The number of pixels the sliding panel should collapse by default. </td></tr>
      <tr><td><code>{@link #SlidingUpPanelLayout_dragView dragView}</code></td><td></td><td> The ID of the child that can be dragged around. </td></tr>
      <tr><td><code>{@link #SlidingUpPanelLayout_fadeColor fadeColor}</code></td><td></td><td> The color used to fill in the surrounding background when the sliding
 panel is in an intermediate position. </td></tr>
      <tr><td><code>{@link #SlidingUpPanelLayout_flingVelocity flingVelocity}</code></td><td></td><td> The minimum velocity for the SlidingUpPanel to collapse/expand. </td></tr>
      <tr><td><code>{@link #SlidingUpPanelLayout_shadowHeight shadowHeight}</code></td><td></td><td> The size of the shadow to display above the sliding panel. </td></tr>
    </table>
    @see #SlidingUpPanelLayout_collapsedHeight
@see #SlidingUpPanelLayout_dragView
@see #SlidingUpPanelLayout_fadeColor
@see #SlidingUpPanelLayout_flingVelocity
@see #SlidingUpPanelLayout_shadowHeight
         */
        public static final int[] SlidingUpPanelLayout={
            0x7f010000, 0x7f010001, 0x7f010002,
            0x7f010003, 0x7f010004
        };
        /**  The number of pixels the sliding panel should collapse by default. 
    
         <p>May be a dimension value, which is a floating point number appended with a unit such as <code>"14.5sp"</code>.
Available units are: px (pixels), dp (density-independent pixels), sp (scaled pixels based on preferred font size),
in (inches), mm (millimeters).</p>
<p>This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
theme attribute (in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
containing a value of this type.</p>

  <p>This is a private symbol.</p>
  @attr name collapsedHeight
*/
        public static int SlidingUpPanelLayout_collapsedHeight=0;
        /**  The ID of the child that can be dragged around. 
    
         <p>Must be a reference to another resource, in the form "<code>@<i>package</i>:id/<i>id_name</i></code>" or
a plain resource id like "<code>@id/<i>id_name</i></code>". The {@code <String>} substitution should
be replaced with the name of the property being used.</p>

  <p>This is a private symbol.</p>
  @attr name dragView
*/
        public static int SlidingUpPanelLayout_dragView=4;
        /**  The color used to fill in the surrounding background when the sliding
 panel is in an intermediate position. The alpha component of the
 color will be ignored, and instead be automatically determined
 using the current position, that is, the alpha component of the
 color is considered to be 255 when the panel is fully collapsed
 and 0 when fully expanded. 
    
         <p>May be a color value, in the form of "<code>#<i>rgb</i></code>",
"<code>#<i>argb</i></code>",
"<code>#<i>rrggbb</i></code>", or
"<code>#<i>aarrggbb</i></code>".</p>
<p>This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
theme attribute (in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
containing a value of this type.</p>

  <p>This is a private symbol.</p>
  @attr name fadeColor
*/
        public static int SlidingUpPanelLayout_fadeColor=2;
        /**  The minimum velocity for the SlidingUpPanel to collapse/expand. 
    
                                Panel expand after Hover.
                                Panel collapse after click OutSide Panel or after push Baack Button 
    
         <p>May be a floating point value, such as "<code>1.2</code>".</p>

  <p>This is a private symbol.</p>
  @attr name flingVelocity
*/
        public static int SlidingUpPanelLayout_flingVelocity=3;
        /**  The size of the shadow to display above the sliding panel. 
    
         <p>May be a dimension value, which is a floating point number appended with a unit such as <code>"14.5sp"</code>.
Available units are: px (pixels), dp (density-independent pixels), sp (scaled pixels based on preferred font size),
in (inches), mm (millimeters).</p>
<p>This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
theme attribute (in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
containing a value of this type.</p>

  <p>This is a private symbol.</p>
  @attr name shadowHeight
*/
        public static int SlidingUpPanelLayout_shadowHeight=1;
    };
}
