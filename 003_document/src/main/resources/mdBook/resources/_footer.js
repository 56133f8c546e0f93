// 在每一页正文的末尾加上页脚
document.querySelector('main').insertAdjacentHTML('beforeend', '<footer><hr>@footer@</footer>');
