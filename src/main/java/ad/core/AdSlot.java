/*
 * Pairs a slot name with a slot index; both fields are final, so a slot cannot change after
 * construction.
 */
package ad.core;

public class AdSlot {

    private final String slotName;
    private final int slotIndex;

    public AdSlot(String slotName, int slotIndex) {
        this.slotName = slotName;
        this.slotIndex = slotIndex;
    }
}
