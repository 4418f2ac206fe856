/*
 * Pairs a list entry's display name with its icon resource.
 */
package pl.weldevo.guitars;

class SongItem
{
    public int imageRes;
    public String name;

    public SongItem(int image, String name)
    {
        this.imageRes = image;
        this.name = name;
    }
}
