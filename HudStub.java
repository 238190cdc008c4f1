public final class HudStub { public byte mode; public void useItem(int i){} public void refresh(){} }
