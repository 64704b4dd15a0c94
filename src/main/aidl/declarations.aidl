parcelable com.miratia.music.player.bean.Music;
interface com.miratia.music.player.IMusicPlayListener;
