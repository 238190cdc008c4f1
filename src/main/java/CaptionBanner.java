public final class CaptionBanner extends ChatItem {
   /**
    * Text shown by this chat item.
    */
   protected String caption;
}
