/**
 * A pet in the pet bag or the depot (PetScreen); id 0 marks an empty place.
 */
final class ItemRecord {
   int id;
   String name;
   byte level;
   /** 0 = resting; PetScreen's stateLabels name the others. */
   byte state;
}
