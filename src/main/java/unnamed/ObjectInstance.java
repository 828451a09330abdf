/*
 * Holds one instance's slot array, sized from its Definition's slotCount, together with that
 * Definition and an enclosing ObjectStore.
 */
package unnamed;

public final class ObjectInstance
{
    public SlotRef[] slots;
    public Definition template;
    public ObjectStore context;

    /**
     * After this the instance is unusable, and any later slot or template access fails.
     */
    private void release()
    {
        slots = null;
        template.release();
        template = null;
        context = null;
    }

    public final String toString()
    {
        return "";
    }

    public ObjectInstance(Definition templateDef, ObjectStore parentCtx)
    {
        template = templateDef;
        context = parentCtx;
        slots = new SlotRef[template.slotCount];
    }
}
